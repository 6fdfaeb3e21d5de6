/*
 * Message list that fetches through MessageApi.getMessages, using the access token and student id
 * passed in by BaseMessageListFragment. addMessage puts a new message at the top. Long clicks are
 * not consumed, and the edit label is empty.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.api.MessageApi;
import com.galtelio.edu.zxapp.model.MessageInfo;

import java.util.List;

/**
 * 消息列表
 */
public class MessageListFragment extends BaseMessageListFragment {

    @Override
    protected List<MessageInfo> loadMessages(String accessToken, String studentId, MessageApi api) throws RequestException {
        return api.getMessages(accessToken, studentId);
    }

    /**
     * Inserts at index 0 so the new message is listed first, and hides progressView and pullLayout
     * before notifying the adapter.
     */
    public void addMessage(MessageInfo message) {
        progressView.hide();
        pullLayout.setVisibility(View.GONE);
        messages.add(0, message);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed, so it starts nothing here.
        return false;
    }

    @Override
    public String getEditLabel() {
        return "";
    }

    public static MessageListFragment newInstance() {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

}
