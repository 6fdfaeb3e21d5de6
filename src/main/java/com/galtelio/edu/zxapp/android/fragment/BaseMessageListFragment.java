/*
 * Shared base for message-list screens: it loads MessageInfo items in the background through the
 * subclass's loadMessages, shows them in a pull-to-refresh list and opens the detail screen on a
 * tap. listView, pullLayout and progressView come from UnreadListFragment. pullLayout covers the
 * list when it is empty and can refresh too. Every load, whether at start, from a retry tap or
 * from a pull on either view, goes through loadData, which cancels any earlier task first. When
 * the task finishes, stopRefreshing closes whichever pull view started it, and the result replaces
 * messages wholesale.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.MessageCenterDetailActivity;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.resfresh.PullToRefreshBase;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.MessageApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.MessageInfo;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表的公共部分：加载、下拉刷新、空列表提示，点击打开消息详情
 */
public abstract class BaseMessageListFragment extends UnreadListFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener {

    @Inject
    protected MessageApi messageApi;

    /**
     * Read by MessageAdapter; every change here must be followed by showMessages so the list and
     * the empty panel stay in step.
     */
    protected List<MessageInfo> messages = new ArrayList<MessageInfo>();
    protected BaseAdapter adapter;
    /**
     * The load currently in flight, if any. It is cancelled before a new one starts and when the
     * view is destroyed.
     */
    private MessageLoadTask loadTask;

    /**
     * 取消息列表，在后台线程调用
     */
    protected abstract List<MessageInfo> loadMessages(String accessToken, String studentId, MessageApi api) throws RequestException;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new MessageAdapter();
        // Item listeners go on the inner ListView, where the rows live, while the refresh listener
        // goes on the wrapper.
        ListView list = listView.getRefreshableView();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        listView.setOnRefreshListener(this);
        // 空列表时显示的是 pullLayout，在那里下拉也能刷新
        pullLayout.setOnRefreshListener(this);
        progressView.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        // The first load starts as soon as the activity is created; later loads come from pulls,
        // retry taps or subclasses.
        loadData();
    }

    @Override
    public void onDestroyView() {
        // The load is cancelled before the views go away because its callbacks use listView,
        // pullLayout and progressView.
        AsyncTaskUtils.cancelTask(loadTask);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    protected void loadData() {
        AsyncTaskUtils.cancelTask(loadTask);
        // A pull already shows its own panel, so the full progress view appears only for loads
        // that no pull started.
        if (!listView.isRefreshing() && !pullLayout.isRefreshing()) {
            progressView.show();
        }
        loadTask = new MessageLoadTask();
        loadTask.execute();
    }

    private void stopRefreshing() {
        if (listView.isRefreshing()) listView.onRefreshComplete();
        if (pullLayout.isRefreshing()) pullLayout.onRefreshComplete();
    }

    /**
     * 列表为空时显示 pullLayout 里的提示，盖在列表上面
     */
    protected void showMessages() {
        adapter.notifyDataSetChanged();
        // The list stays in place underneath; only the panel is toggled.
        pullLayout.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the message as already read. UnreadMessageFragment overrides this to pass false.
        openMessage((MessageInfo) parent.getItemAtPosition(position), true);
    }

    /**
     * read 为 false 时详情页会把消息标为已读
     */
    protected void openMessage(MessageInfo message, boolean read) {
        Intent intent = new Intent(getActivity(), MessageCenterDetailActivity.class);
        intent.putExtra("messageInfo", message);
        intent.putExtra("read", read);
        startActivity(intent);
    }

    class MessageLoadTask extends HttpAsyncTask<Void, Void, List<MessageInfo>> {

        @Override
        protected List<MessageInfo> runInBackground(Void... params) throws Exception {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            return loadMessages(loginInfo.getAccess_token(), loginInfo.getStudentId(), messageApi);
        }

        @Override
        protected void onSuccess(List<MessageInfo> result) {
            // Replaces rather than appends, so a refresh shows exactly the returned list; a null
            // result leaves the list empty.
            stopRefreshing();
            progressView.hide();
            messages.clear();
            if (result != null) {
                messages.addAll(result);
            }
            showMessages();
        }

        @Override
        protected void onError(HttpResponse<List<MessageInfo>> response, Exception e) {
            // On failure the old messages stay on screen. The panel shown below is the retry
            // target set up in onActivityCreated.
            stopRefreshing();
            AlertHelper.showError(getActivity(), e);
            // 显示出错面板，点击重试
            progressView.setNoData(false);
            progressView.show();
            ((ProgressAnimationView) progressView).hideProgress();
        }
    }

    class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then recycled. All three texts are set on every call, so
            // a recycled row never keeps the previous message.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_message_item, parent, false);
            }
            MessageInfo message = messages.get(position);
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(message.getTitle());
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(message.getSendTime());
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(message.getContent());
            return convertView;
        }
    }
}
