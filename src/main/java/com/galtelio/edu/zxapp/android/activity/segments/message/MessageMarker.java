/*
 * Marks one message as read on the server from a new background thread, using the current
 * session's token and account id. The method returns at once. A RequestException is only logged,
 * so the caller never learns whether the call failed.
 */
package com.galtelio.edu.zxapp.android.activity.segments.message;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.api.MessageApi;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.MessageInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.UserSession;

public class MessageMarker {

	public static void markMessageRead(final MessageApi api, final MessageInfo message) {
		new Thread() {
			@Override
			public void run() {
				LoginInfo li = UserSession.getLoginInfo();
				try {
					api.markMessageRead(li.getAccess_token(), li.getAccountId(), message.getMsgId());
				} catch (RequestException ex) {
					AppLogger.error("err", ex);
				}
			}
		}.start();
	}

}
