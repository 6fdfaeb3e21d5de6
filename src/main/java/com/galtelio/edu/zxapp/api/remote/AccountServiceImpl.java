/*
 * Wraps account-related calls to a remote REST service: login, feedback, head image and nickname
 * changes, password reset, avatar upload, gender change, and an update check that reads an XML
 * descriptor. Each method builds one request through HttpRequests, on a path passed through the
 * inherited buildUrl, and attaches the access token as an access_token header where the endpoint
 * takes one. It then sends the request and either maps the body to a model with parseAs or reads a
 * success flag out of it. No state is kept between calls, so the methods can run in any order.
 */
package com.galtelio.edu.zxapp.api.remote;

import com.galtelio.edu.util.ScoreFormatter;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.ResultInfo;
import com.galtelio.edu.zxapp.model.UpdateValidateInfo;
import com.galtelio.edu.zxapp.model.UserGender;
import com.galtelio.edu.zxapp.commons.http.HttpRequests;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.commons.client.RequestBuilder;
import com.galtelio.edu.commons.client.RequestException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AccountServiceImpl extends CachedApi implements AccountApi {

    @Override
    public LoginInfo login(String loginName, String password, String deviceId)
            throws RequestException {
        // The result of execute() in the chain is dropped and parseAs is then called on the same
        // builder, so the response is read back from the builder object itself.
        RequestBuilder client = HttpRequests.newPostRequest(buildUrl("/rest/access/login"));
        client.addRequestParam("loginName", loginName)
                .addRequestParam("password", password)
                .addRequestParam("clientType", "android")
                .addRequestParam("deviceId", deviceId).addRequestParam("systemName", "001")
                .execute();
        return client.parseAs(LoginInfo.class);
    }

    @Override
    public boolean submitFeedback(String accessToken, String adviceContent, String accountId, 
    		String pageUrl, String callName, String schoolId, String classId) throws RequestException, JSONException {

        // Starts true so that the exact success text checked below counts as success without any
        // JSON parsing.
        boolean flag = true;
        String res = HttpRequests.newPostRequest(buildUrl("/rest/advice/add"))
                .addHeader("access_token", accessToken)
                .addFormField("adviceContent", adviceContent)
                .addFormField("accountId", accountId)
                .addFormField("contact", "")
                .addFormField("callName", callName)
                .addFormField("schoolId", schoolId)
                .addFormField("classId", classId)
                .addFormField("pageName", "")
                .addFormField("pageUrl", pageUrl)
                .addFormField("createDate", "")
                .addFormField("adviceTitle", "")
                .addFormField("attachement", "")
                .addFormField("sourceType", "Android")
                .validate().getBody();
        // Any other body must be a JSON object. A present success flag decides the result, a
        // missing one means false, and a body that is not JSON throws JSONException to the caller.
        // Example: {"success":false} yields false, and {"code":1} also yields false.
        if(!"send advice success".equals(res)){
	        JSONObject succ = new JSONObject(res);
	        if(succ.has("success")){
	        	flag = succ.getBoolean("success");
	        }else{
	        	flag = false;
	        }
        }
        return flag;
    }
    
    public UpdateValidateInfo checkUpdate() throws RequestException{
    	// The current time in milliseconds is appended as v, so every check asks for a distinct
    	// URL. A RequestException from the fetch propagates, while any failure in parsing is only
    	// logged and becomes a null result, so callers must handle null.
    	String res = HttpRequests.newGetRequest("http://test.upgrade.example/down/android/update.xml?v="+System.currentTimeMillis()).execute().getBody();
    	UpdateValidateInfo info = null;
    	try {
			info = parseUpdateInfo(res);
		} catch (Exception e) {
			AppLogger.error("err", e);
		}     	
    	return info;
    }
    
    /**
     * Streams the text through SAX and collects leaf element text into one UpdateValidateInfo; the
     * string is turned into bytes with the platform default charset first.
     */
    private UpdateValidateInfo parseUpdateInfo(String res) throws ParserConfigurationException, SAXException, IOException {
    	SAXParserFactory factory = SAXParserFactory.newInstance();
    	// Namespace awareness makes SAX fill the localName argument that the handler matches on;
    	// without it localName may be empty and no field would ever be set.
    	factory.setNamespaceAware(true);
    	// the update file comes from the network, so external entities are not resolved
    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	SAXParser parser = factory.newSAXParser();
    	final UpdateValidateInfo info = new UpdateValidateInfo();
    	parser.parse(new ByteArrayInputStream(res.getBytes()), new DefaultHandler(){
    		// Holds the innermost open element so that characters() knows which field the incoming
    		// text belongs to.
    		String localName = null;
    		@Override
    		public void endElement(String uri, String localName, String qName)
    				throws SAXException {
    			// Clearing on every end tag drops the whitespace between elements, and also any
    			// text that follows a closed child inside its parent.
    			this.localName = null;
    		}

    		@Override
    		public void startElement(String uri, String localName, String qName,
    				Attributes attributes) throws SAXException {
    			this.localName = localName;
    		}

    		@Override
    		public void characters(char[] ch, int start, int length)
    				throws SAXException {
    			// Each known element sets its field from the current chunk; if an element appears
    			// twice, its field ends with the later value.
    			if("AppName".equals(localName)){
        			info.setAppName(new String(ch, start, length));
        		}else if("AppVersion".equals(localName)){
        			info.setAppVersion(new String(ch, start, length));
        		}else if("RequiredMinVersion".equals(localName)){
        			info.setRequiredMinVersion(new String(ch, start, length));
        		}else if("AppCode".equals(localName)){
        			// AppCode and RequiredMinCode are converted with 0 passed as the fallback; for
        			// example, text "12" gives 12.
        			info.setAppCode(ScoreFormatter.parseInt(new String(ch, start, length), 0));
        		}else if("RequiredMinCode".equals(localName)){
        			info.setRequiredMinCode(ScoreFormatter.parseInt(new String(ch, start, length),0));
        		}else if("Desc".equals(localName)){
        			// Only Desc is appended to rather than replaced, so text that arrives over
        			// several characters() calls is joined back into one description.
        			String desc = info.getDesc();
        			desc = desc!=null?(desc + new String(ch, start, length)):new String(ch, start, length);
        			info.setDesc(desc);
        		}
    		}
    	});
    	// Elements absent from the XML leave their fields at the model's defaults instead of
    	// causing a failure.
    	return info;
	}


	@Override
    public boolean updateHeadImage(String accessToken, String accountId,
            String imageInfo) throws RequestException, JSONException {
        String json = HttpRequests.newPostRequest(buildUrl("/rest/student/update/headimage"))
                .addHeader("access_token", accessToken)
                .addFormField("userInfoId", accountId)
                .addFormField("imageInfo", imageInfo).validate().getBody();
        // Uses the same scheme as submitFeedback: the exact success text means true, otherwise the
        // JSON success flag decides, a missing flag means false, and a non-JSON body throws
        // JSONException.
        boolean flag = "update student headImage success!".equals(json);
        if (!flag) {
            JSONObject jObj = new JSONObject(json);
            if (jObj.has("success")) {
                flag = jObj.getBoolean("success");
            } else {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public boolean updateNickname(String accessToken, String userName)
            throws RequestException, JSONException {

        String json = HttpRequests.newPostRequest(buildUrl("/rest/student/update/username"))
                .addHeader("access_token", accessToken)
                .addFormField("userName", userName).validate().getBody();
        // Success is a plain substring test, so it needs the exact text "success":true with no
        // space after the colon; any other body, including a non-JSON one, returns false without
        // throwing.
        return json.contains("\"success\":true");
    }

    @Override
    public ResultInfo resetPassword(String cellPhoneNumber,
            String password, String confirmPassword, String verifyCode)
            throws RequestException, JSONException {
        // No access token is attached; the four values go as request params rather than form
        // fields, and the reply is mapped straight to ResultInfo.
        return HttpRequests.newPostRequest(buildUrl("/rest/account/password/reset"))
                .addRequestParam("cellPhoneNumber", cellPhoneNumber)
                .addRequestParam("password", password)
                .addRequestParam("confirmPassword", confirmPassword)
                .addRequestParam("verifyCode", verifyCode).execute()
                .parseAs(ResultInfo.class);
    }

	@Override
	public ResultInfo uploadAvatar(String accessToken, String accountId,
			InputStream stream) throws RequestException {
		// Uses the default request type with addParam and addFile: the stream goes as a part named
		// file with the file name file, and accountType is always student.
		return HttpRequests.newDefaultRequest(buildUrl("/rest/account/headimg/upload/app"))
				.addHeader("access_token", accessToken).addParam("accountId", accountId)
				.addParam("accountType", "student")
				.addFile("file", stream,"file").send().parseAs(ResultInfo.class);
	}

	@Override
	public ResultInfo updateGender(String accessToken, String accountId,
			UserGender gender) throws RequestException {
		// gender.getValue() supplies the sex field, so a null gender throws NullPointerException
		// before anything is sent.
		return HttpRequests.newPostRequest(buildUrl("/rest/account/userInfo/edit"))
		.addHeader("access_token", accessToken)
		.addFormField("accountId", accountId).addFormField("sex", gender.getValue())
		.validate().parseAs(ResultInfo.class);
	}
}
