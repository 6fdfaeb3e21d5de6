/*
 * Declares the message calls for a student: listing all messages, listing unread ones, and marking
 * one message read.
 */
package com.galtelio.edu.zxapp.api;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.model.MessageInfo;

import java.util.List;

public interface MessageApi {
	List<MessageInfo> getUnreadMessages(String accessToken, String studentId) throws RequestException;

	void markMessageRead(String accessToken, String studentId, String messageId) throws RequestException;

	List<MessageInfo> getMessages(String accessToken, String studentId) throws RequestException;
}
