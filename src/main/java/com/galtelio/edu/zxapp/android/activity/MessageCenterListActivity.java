/*
 * Hosts two message lists, unread and read, and switches between them with a segmented control
 * that replaces the title in the action bar. Both fragments are added hidden only on a fresh
 * start, under the tags "unread" and "read", and are looked up by those tags after recreation.
 * Switching segments hides one fragment, shows the other, and copies the shown fragment's edit
 * label onto the right bar button. The right button toggles a bottom bar only on the unread list.
 * forwardMessage adds a message to the read list, and finish clears a stored count and broadcasts
 * a change.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.SegmentedGroupAdvanced;
import com.galtelio.edu.zxapp.android.activity.segments.AppMainBroadcasts;
import com.galtelio.edu.zxapp.android.fragment.UnreadListFragment;
import com.galtelio.edu.zxapp.android.fragment.MessageListFragment;
import com.galtelio.edu.zxapp.android.fragment.UnreadMessageFragment;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;
import com.galtelio.edu.zxapp.model.MessageInfo;

import java.util.List;

public class MessageCenterListActivity extends RoboForActionBarActivity implements RadioGroup.OnCheckedChangeListener {

    private UnreadMessageFragment unreadFragment;
    private MessageListFragment readFragment;
    private SegmentedGroupAdvanced segmentedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center_list);
        setTitle("我的消息");
        setLeftText("返回");
        setRightText("编辑");

        // The custom bar view is treated as a ViewGroup. The segmented control goes in at the
        // title's former index, so it takes the title's place in the bar.
        ActionBar bar = getSupportActionBar();
        View customView = bar.getCustomView();
        TextView barTitle = (TextView) customView.findViewById(R.id.bar_title);
        int index = ((ViewGroup) customView).indexOfChild(barTitle);
        ((ViewGroup) customView).removeView(barTitle);

        View segmentedView = getLayoutInflater().inflate(R.layout.segmentedgroup_message, null);
        ((ViewGroup) customView).addView(segmentedView, index);
        // This cast works only if the bar's custom view is a RelativeLayout, because addView then
        // gives the child RelativeLayout params. The centring rule keeps the segments in the
        // middle of the bar.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) segmentedView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (savedInstanceState != null) {
            // Recreated: the manager has restored both fragments, so they are found by their tags.
            unreadFragment = (UnreadMessageFragment) getSupportFragmentManager().findFragmentByTag("unread");
            readFragment = (MessageListFragment) getSupportFragmentManager().findFragmentByTag("read");
        } else {
            unreadFragment = UnreadMessageFragment.newInstance();
            readFragment = MessageListFragment.newInstance();

            // Both fragments share the one container and start hidden. showUnread at the end of
            // onCreate reveals the unread fragment.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, unreadFragment, "unread");
            transaction.add(R.id.fragment, readFragment, "read");
            transaction.hide(unreadFragment);
            transaction.hide(readFragment);
            transaction.commit();
        }

        segmentedGroup = (SegmentedGroupAdvanced) customView.findViewById(R.id.segmentedButtons);
        segmentedGroup.setOnCheckedChangeListener(this);

        // Each start, including a recreation, opens on the unread list, whatever segment is
        // checked.
        showUnread();
    }

    /**
     * commitAllowingStateLoss lets this run without an exception after the activity state has been
     * saved. The right button's label follows whichever list is now shown.
     */
    private void showUnread() {
        getSupportFragmentManager().beginTransaction()
                .hide(readFragment)
                .show(unreadFragment)
                .commitAllowingStateLoss();
        setRightText(unreadFragment.getEditLabel());
    }

    private void showRead() {
        getSupportFragmentManager().beginTransaction()
                .hide(unreadFragment)
                .show(readFragment)
                .commitAllowingStateLoss();
        setRightText(readFragment.getEditLabel());
    }

    /**
     * Returns the first fragment the manager reports as visible, cast to UnreadListFragment, or
     * null when none is visible.
     */
    private UnreadListFragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment.isVisible()) {
                return (UnreadListFragment)fragment;
            }
        }
        return null;
    }

    @Override
    public void onRightBtnClick() {
        UnreadListFragment visibleFragment = getVisibleFragment();
        // The comparison with readFragment makes the edit button act only on the unread list, so
        // tapping it on the read tab does nothing.
        if (visibleFragment != null && visibleFragment != readFragment) {
            if (visibleFragment.isBottomShown())
                visibleFragment.hideBottomBar();
            else
                visibleFragment.showBottomBar();
            setRightText(visibleFragment.getEditLabel());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_center_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton btn = (RadioButton) group.findViewById(checkedId);
        // The list is chosen by the checked button's label. A button labelled "未读" shows the
        // unread list, and any other label shows the read list.
        if (btn.getText().equals("未读")) {
            showUnread();
        } else {
            showRead();
        }
    }

    //将消息转到已读
    public void forwardMessage(MessageInfo messageInfo) {
        // Called from outside this class to move a message into the read list. It relies on
        // readFragment, which onCreate has already set.
        readFragment.addMessage(messageInfo);
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    /**
     * Every close that goes through finish, including onLeftClick, first removes the stored
     * "messsageCount" entry and sends the message-change broadcast.
     */
    @Override
    public void finish() {
        VersionUpdatePrefs.remove(this, "messsageCount");
        AppMainBroadcasts.sendMessageChange(this);
        super.finish();
    }
}
