/*
 * Unread-message list built on BaseMessageListFragment: it loads only unread messages. Any message
 * the user opens or marks read is removed here and handed to MessageCenterListActivity through
 * forwardMessage. The host must be that activity, since forward and markAllRead cast to it. The
 * mark-read button marks every listed message at once and then leaves edit mode.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.MessageCenterListActivity;
import com.galtelio.edu.zxapp.android.activity.segments.message.MessageMarker;
import com.galtelio.edu.zxapp.api.MessageApi;
import com.galtelio.edu.zxapp.model.MessageInfo;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 未读消息：打开或全部标为已读的消息转到已读列表；编辑时显示底部栏
 */
public class UnreadMessageFragment extends BaseMessageListFragment {

    /**
     * Filled by view injection, so it is used only from onActivityCreated on.
     */
    @InjectView(R.id.mark_read_btn)                         private Button markReadButton;

    public static UnreadMessageFragment newInstance() {
        UnreadMessageFragment fragment = new UnreadMessageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List<MessageInfo> loadMessages(String accessToken, String studentId, MessageApi api) throws RequestException {
        return api.getUnreadMessages(accessToken, studentId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        markReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAllRead();
            }
        });
    }

    /**
     * 详情页负责标为已读，这里把消息从未读列表移到已读列表
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageInfo message = (MessageInfo) parent.getItemAtPosition(position);
        // false tells the detail screen to mark the message read. The list is updated right away,
        // without waiting for that.
        openMessage(message, false);
        forward(message);
        // Refreshes the adapter and shows the empty panel if this was the last message.
        showMessages();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unhandled.
        return false;
    }

    private void markAllRead() {
        // Iterates over a copy because forward removes each message from messages; looping over
        // the list itself would throw ConcurrentModificationException.
        for (MessageInfo message : messages.toArray(new MessageInfo[messages.size()])) {
            MessageMarker.markMessageRead(messageApi, message);
            forward(message);
        }
        showMessages();
        // Leaves edit mode: the bottom bar is hidden and the activity's right-hand text is set
        // back to the edit label.
        hideBottomBar();
        ((MessageCenterListActivity) getActivity()).setRightText(getEditLabel());
    }

    private void forward(MessageInfo message) {
        // remove relies on MessageInfo equality and drops only the first match.
        messages.remove(message);
        ((MessageCenterListActivity) getActivity()).forwardMessage(message);
    }
}
