/*
 * Displays a book's sections as an accordion-style expandable list and shows per-sub-section
 * completion fetched from the results service. A tapped sub-section opens its page in
 * WebViewActivity. onCreate wires the SectionAdapter, puts a copy of the group header layout into
 * topGroupLayout, restores the last expanded group saved under bookId and starts LoadProgressTask.
 * The task's result becomes progressMap, which the adapter reads for counts and star icons. While
 * scrolling, onScroll rebinds the floating header through the adapter's getGroupView and shifts it
 * upward as the next group arrives. onDestroy cancels the pending task.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.util.PathParamFiller;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.SectionChildrenInfo;
import com.galtelio.edu.zxapp.model.SectionInfo;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class BookSectionActivity extends RoboForActionBarActivity
        implements AbsListView.OnScrollListener, ExpandableListView.OnChildClickListener {
    @InjectView(R.id.section_list_view) private ExpandableListView sectionListView;
    @InjectView(R.id.topGroup) private FrameLayout topGroupLayout;
    /**
     * Supplied by the launching intent. getGroupCount treats a null list as zero groups.
     */
    @InjectExtra(value="sectionInfoList", optional=true) private List<SectionInfo> sectionList;
    @InjectExtra(value="bookId", optional = true) private String bookId;
    @InjectExtra("title") private String sectionTitle;
    /**
     * Maps a section id to two counts. An entry is complete when both values are equal. It stays
     * null until LoadProgressTask succeeds.
     */
    private Map<String, int[]> progressMap;
    private SectionAdapter adapter;
    private LoadProgressTask progressTask;
    @Inject private ResultApi sectionService;
    /**
     * Measured in onScroll from the group row at the top. It stays 0 until such a row has been
     * seen, and while it is 0 the floating header is not positioned.
     */
    private int headerHeight;
    /**
     * The initial -1 matches no group, so the first onScroll always binds the header.
     */
    private int currentGroup = -1; // 顶部悬浮节头对应的组

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_section);
        setLeftText("返回");
        setTitle(sectionTitle);
        adapter = new SectionAdapter();
        sectionListView.setAdapter(adapter);
        sectionListView.setOnChildClickListener(this);
        sectionListView.setOnScrollListener(this);
        sectionListView.setGroupIndicator(null);
        LayoutInflater inflater = getLayoutInflater();
        // Attaching to topGroupLayout makes the inflated header its child 0, which onScroll later
        // reuses as the convertView when rebinding.
        inflater.inflate(R.layout.layout_section_head, topGroupLayout, true); // 添加初始节头
        // The saved position is keyed by bookId, so each book reopens its own last group,
        // defaulting to group 0.
        int lastExpandPos = VersionUpdatePrefs.getIntOr(this, bookId, 0);
        sectionListView.expandGroup(lastExpandPos);
        // smoothScrollToPositionFromTop needs API 11, so older devices use the plain scroll.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sectionListView.smoothScrollToPositionFromTop(lastExpandPos, 0);
        } else {
            sectionListView.smoothScrollToPosition(lastExpandPos);
        }
        // The listener is set after the initial expandGroup, so restoring the group neither
        // rewrites the preference nor runs the collapse loop.
        sectionListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override public void onGroupExpand(int groupPosition) {
                // Saves the choice and then collapses every other group. Expanding group 2 of 4
                // collapses groups 0, 1 and 3, so at most one group stays open.
                VersionUpdatePrefs.putInt(BookSectionActivity.this, bookId, groupPosition);
                int count = adapter.getGroupCount();
                for (int i = 0; i < count; i++) {
                    if (groupPosition != i) {
                        sectionListView.collapseGroup(i);
                    }
                }
            }
        });
        loadProgress();
    }

    private void loadProgress() {
        // A new request starts only when none exists or the previous one has ended, which prevents
        // overlapping progress loads.
        if (progressTask == null || (progressTask.isFinished() || progressTask.isCancelled())) {
            progressTask = new LoadProgressTask();
            progressTask.execute();
        }
    }

    @Override public void onLeftClick() {
        finish();
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // Uses the same sectionList indexing as the adapter, so the positions from the click map
        // directly to the child shown.
        SectionChildrenInfo child = sectionList.get(groupPosition).getChildren().get(childPosition);
        LoginInfo login = UserSession.getLoginInfo();
        String studentId = login.getStudentId();
        String bookId = child.getBookId();
        String sectionId = child.getSectionId();

        String webUrl = "http://test.www.school-app.example/phone.html#/homework/stu/section/:studentId/:bookId/:sectionId";
        // The map keys match the placeholder names in the template.
        Map<String, String> map = new HashMap<>();
        map.put("studentId", studentId);
        map.put("bookId", bookId);
        map.put("sectionId", sectionId);
        webUrl = PathParamFiller.fill(webUrl, map);

        openWebPage(webUrl, child.getSectionName());

        // Returning true marks the click as handled.
        return true;
    }

    private void openWebPage(String webUrl, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", webUrl);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    class LoadProgressTask extends HttpAsyncTask<String, Void, Map<String, int[]>> {
        @Override protected Map<String, int[]> runInBackground(String... strings) throws Exception {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            String token = loginInfo.getAccess_token();
            return sectionService.getSectionStats(token, loginInfo.getStudentId(), bookId);
        }

        @Override protected void onSuccess(Map<String, int[]> map) {
            progressMap = map;
            // Refreshing redraws both the group completion counts and the child progress text and
            // icons.
            adapter.notifyDataSetChanged();
        }

        @Override protected void onError(HttpResponse<Map<String, int[]>> result, Exception e) {
            // On failure progressMap stays as it was, so rows keep showing no progress if it was
            // never loaded.
            AlertHelper.showError(BookSectionActivity.this, e);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ExpandableListView listView = (ExpandableListView)absListView;
        int pos = absListView.pointToPosition(0, 0); // 判断当前滚动到的哪个位置，是组还是第几个子item
        // No row at the top edge, for example with an empty list, means there is nothing to pin.
        if (pos == AbsListView.INVALID_POSITION) return;
        long packedPos = listView.getExpandableListPosition(pos); // 转换为打包的组/子位置
        // packpos转换成position和child的方法
        int childPos = ExpandableListView.getPackedPositionChild(packedPos); // 如果是-1，当前处于group，不是child
        int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        // With a real group row at the top the floating copy would duplicate it, so it is hidden
        // and that row's height is recorded. With a child at the top the copy is shown instead.
        if (childPos == -1) {
            View view = listView.getChildAt(pos - listView.getFirstVisiblePosition()); // 获取第一节头高度
            headerHeight = view.getHeight();
            topGroupLayout.setVisibility(View.GONE);
        } else {
            topGroupLayout.setVisibility(View.VISIBLE);
        }
        if (headerHeight == 0) return; // 如果节头高度为0，返回

        // Rebinding only on a group change keeps scrolling cheap. getGroupView writes the new
        // group's name and count into the existing floating view in place.
        if (groupPos != currentGroup) {
            View convertView = topGroupLayout.getChildAt(0); // 初始节头视图
            adapter.getGroupView(groupPos, listView.isGroupExpanded(groupPos), convertView, null);
            currentGroup = groupPos;
            topGroupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // currentGroup is read when the click happens, so the tap always collapses the
                    // group shown at that moment.
                    listView.collapseGroup(currentGroup);
                }
            });
        }

        if (currentGroup == -1) return;

        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) topGroupLayout.getLayoutParams();
        int offset = 0;
        // Probes the row just below the floating header to see whether a different group has
        // reached it.
        int nextPos = absListView.pointToPosition(0, headerHeight); // 获取节头下方的item位置
        if (nextPos == AbsListView.INVALID_POSITION) return;
        long nextPackedPos = listView.getExpandableListPosition(nextPos);
        int nextGroup = ExpandableListView.getPackedPositionGroup(nextPackedPos); // 下一个item所在的组
        if (nextGroup != currentGroup) { // 下一个item属于其他组时，按其顶部位置上推悬浮节头
            View v = listView.getChildAt(nextPos -listView.getFirstVisiblePosition());
            offset = v.getTop(); // 下一个item位置
        } else {
            offset = headerHeight; // 否则节头完整显示
        }
        // If the next group's row has top 40 and headerHeight is 60, topMargin becomes -20,
        // pushing the header up by 20. Within the same group the offset equals headerHeight,
        // giving a margin of 0.
        layoutParams.topMargin = -(headerHeight - offset);
        topGroupLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the task from calling back into the adapter after the activity is gone.
        AsyncTaskUtils.cancelTask(progressTask);
        progressTask = null;
        super.onDestroy();
    }

    /**
     * Groups are sectionList entries and children are each entry's getChildren list. Ids are plain
     * positions.
     */
    class SectionAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildInfo(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getSection(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return sectionList == null ? 0 : sectionList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose children list is null reports zero children.
            return sectionList.get(groupPosition).getChildren() == null ? 0 : sectionList.get(groupPosition).getChildren().size();
        }

        public SectionInfo getSection(int groupPosition) {
            return sectionList.get(groupPosition);
        }

        public SectionChildrenInfo getChildInfo(int groupPosition, int pos) {
            return sectionList.get(groupPosition).getChildren().get(pos);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they change whenever the data changes.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // The floating header path always passes its existing view, so inflating here only
            // happens for list rows.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_section_head, null);
            }
            int completeCount = 0;
            SectionInfo section = getSection(groupPosition);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(section.getSectionName());
            // 计算已完成节个数
            List<SectionChildrenInfo> children = section.getChildren();
            // Counts children whose two progress values are equal, but only when the map also
            // holds the group's own section id. Children at [3,3] and [1,4] plus one missing entry
            // give "x 1".
            if (children != null && children.size() > 0 && progressMap != null && progressMap.containsKey(section.getSectionId())) {
                for (SectionChildrenInfo child : children) {
                    int[] progress = progressMap.get(child.getSectionId());
                    if (progress != null && progress[0] == progress[1]) {
                        completeCount ++;
                    }
                }
            }
            ((TextView)view.findViewById(R.id.complete_section_count_txt)).setText("x "+completeCount);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // The holder caches the two TextViews on the recycled row, so later binds skip
            // findViewById.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.listview_section_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            SectionChildrenInfo child = getChildInfo(groupPosition, childPosition);
            holder.nameText.setText( child.getSectionName());
            if (progressMap != null && progressMap.containsKey(child.getSectionId())) {
                int[] progress = progressMap.get(child.getSectionId());
                holder.stateText.setText(progress[0] + "/" + progress[1]);

                Drawable icon = null;
                // For example, 5/5 gets ico_star1 while 2/5 gets ico_star2.
                if (progress[0] == progress[1]) {
                    icon = getResources().getDrawable(R.drawable.ico_star1);
                } else {
                    icon = getResources().getDrawable(R.drawable.ico_star2);
                }
                // setCompoundDrawables draws using the drawable's own bounds, so the bounds must
                // be set to its intrinsic minimum size first.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                holder.nameText.setCompoundDrawables(icon, null, null, null);
            } else {
                // Clearing both fields is needed because a recycled row may still show another
                // section's progress and icon.
                holder.stateText.setText("");
                holder.nameText.setCompoundDrawables(null, null, null, null);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class ViewHolder {
            private TextView nameText;
            private TextView stateText;

            public ViewHolder(View view) {
                nameText = (TextView) view.findViewById(R.id.section_name_txt);
                stateText = (TextView) view.findViewById(R.id.complete_state_txt);
            }
        }
    }
}
