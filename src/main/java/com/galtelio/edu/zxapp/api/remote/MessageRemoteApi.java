/*
 * Fetches a student's messages, either all of them or only the unread ones, and marks a message
 * read, using GET requests that carry the access token header. Both list calls ask for a single
 * page of up to 10000 entries, parse the body as a PageResponse and return only its items. Nothing
 * is cached.
 */
package com.galtelio.edu.zxapp.api.remote;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.api.MessageApi;
import com.galtelio.edu.zxapp.commons.http.HttpRequests;
import com.galtelio.edu.zxapp.model.MessageInfo;
import com.galtelio.edu.zxapp.model.PageResponse;

import java.util.List;

public class MessageRemoteApi extends CachedApi implements MessageApi {

	@Override
	public List<MessageInfo> getUnreadMessages(String accessToken, String studentId) throws RequestException {
		String html = HttpRequests.newGetRequest(buildUrl("/rest/message/search/unread/msgs/:studentId"))
			.addQuery("studentId", studentId)
			.addRequestParam("t", System.currentTimeMillis() + "")
			.addRequestParam("pageNum", "1")
			.addRequestParam("pageSize", "10000")
			.addHeader("access_token", accessToken)
			.execute().getBody();
		// The response's paging fields are dropped; callers get only the item list.
		PageResponse<MessageInfo> data = new Gson().fromJson(html, new TypeToken<PageResponse<MessageInfo>>() {}.getType());
		return data.getItems();
	}

	@Override
	public List<MessageInfo> getMessages(String accessToken, String studentId) throws RequestException {
		// Same request shape as getUnreadMessages, against the endpoint for all messages.
		String html = HttpRequests.newGetRequest(buildUrl("/rest/message/search/msgs/:studentId"))
			.addQuery("studentId", studentId)
			.addRequestParam("t", System.currentTimeMillis() + "")
			.addRequestParam("pageNum", "1")
			.addRequestParam("pageSize", "10000")
			.addHeader("access_token", accessToken)
			.execute().getBody();
		PageResponse<MessageInfo> data = new Gson().fromJson(html, new TypeToken<PageResponse<MessageInfo>>() {}.getType());
		return data.getItems();
	}

	@Override
	public void markMessageRead(String accessToken, String studentId, String messageId) throws RequestException {
		// A message is marked by requesting its detail. The response is ignored, so the only
		// failure a caller can see is RequestException.
		HttpRequests.newGetRequest(buildUrl("/rest/message/search/detail/:studentId/:messageId"))
			.addQuery("studentId", studentId)
			.addQuery("messageId", messageId)
			.addRequestParam("t", System.currentTimeMillis() + "")
			.addHeader("access_token", accessToken)
			.execute();
	}

}
