/*
 * Shows a book's chapters as a collapsible tree of up to three levels and opens a per-section
 * report page in a web view when a leaf row is tapped. buildNodes flattens the chapter list from
 * the intent into FileBean rows linked by counter ids, and SectionTreeAdapter turns them into Node
 * rows. Expanding or collapsing a row saves the open chapter and open level-1 row in
 * VersionUpdatePrefs under keys built from the book id, and onCreate restores them. After the tree
 * is shown, LoadStatsTask fetches per-section counts; on success they go into sectionStats and the
 * adapter redraws the "a/b" counts, stars and header tallies.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.controlle.PinnedSectionListView;
import com.galtelio.edu.commons.controlle.tree.FileBean;
import com.galtelio.edu.commons.controlle.tree.Node;
import com.galtelio.edu.commons.controlle.tree.TreeListViewAdapter;
import com.galtelio.edu.util.CollectionUtils;
import com.galtelio.edu.util.PathParamFiller;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.Counter;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.SectionChildrenInfo;
import com.galtelio.edu.zxapp.model.SectionInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 单题报告的目录列表 - 树形结构
 */
public class BookSectionActivityV2 extends RoboForActionBarActivity {
    /**
     * List that hosts the tree; onCreate also assigns it again with findViewById before the
     * adapter is attached.
     */
    @InjectView(R.id.section_list_view)
    private ListView sectionListView;

    /** 章节信息 */
    @InjectExtra(optional = true, value = "sectionInfoList")
    private List<SectionInfo> sectionInfoList;

    /** 题本id */
    @InjectExtra(optional = true, value = "bookId")
    private String bookId;

    /**
     * Required extra, since no optional flag is set; used as the screen title.
     */
    @InjectExtra(value = "title")
    private String title;

    /**
     * Injected service whose getSectionStats call LoadStatsTask makes, retrying on failure.
     */
    @Inject private ResultApi statsService;

    /**
     * Request currently running or last run; loadStats checks it so a second one is not started,
     * and onDestroy cancels it. sectionStats below stays null until a request succeeds, and every
     * row treats a missing entry as having no data.
     */
    private LoadStatsTask statsTask;
    /** 每章下的统计，key为章节id */
    private Map<String, int[]> sectionStats;

    /** 可展开列表 */
    private List<FileBean> fileBeans = new ArrayList<FileBean>();
    /**
     * Built from fileBeans in onCreate; the click listener and restore logic read its visible rows
     * by position and its full node list by index.
     */
    private TreeListViewAdapter treeAdapter;
    /** 生成node id */
    private Counter idGenerator = new Counter();

    @Override
    protected void onCreate(Bundle bundle) {
        // Order matters: fileBeans must be filled before the adapter is built from them, and stats
        // are requested last so the tree shows at once and is redrawn when counts arrive.
        super.onCreate(bundle);
        setContentView(R.layout.activity_book_section_v2);

        this.setLeftText("返回");
        this.setTitle(title);
        sectionListView = (ListView) findViewById(R.id.section_list_view);

        buildNodes();

        // The adapter constructor declares IllegalArgumentException and IllegalAccessException, so
        // creation is wrapped and any failure is only logged.
        try {
            // The last argument is passed as -1; rows are then opened explicitly below from saved
            // state.
            treeAdapter = new SectionTreeAdapter<>(sectionListView, this, fileBeans, -1);
            treeAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {

                @Override
                public void onClick(Node node, int position) {
                    // Clicks on non-leaf rows do nothing in this callback.
                    if (node.isLeaf()) {
                        // 可展开列表节点的最终项目，如果是叶子则打开单题报告
                        String sectionName = "";
                        Map<String, String> map = new HashMap<String, String>();
                        // A chapter with no children is itself a leaf and carries a SectionInfo;
                        // any deeper node carries a SectionChildrenInfo, so the cast follows the
                        // root check.
                        if (node.isRoot()) {
                            SectionInfo item = (SectionInfo) node.getItem();
                            map.put("bookId", item.getBookId());
                            map.put("sectionId", item.getSectionId());
                            sectionName = item.getSectionName();
                        } else {
                            SectionChildrenInfo item = (SectionChildrenInfo) node.getItem();
                            map.put("bookId", item.getBookId());
                            map.put("sectionId", item.getSectionId());
                            sectionName = item.getSectionName();
                        }
                        map.put("studentId", UserSession.getLoginInfo().getStudentId());
                        // The :studentId, :bookId and :sectionId placeholders are filled from map;
                        // the section name becomes the web page title.
                        String url = PathParamFiller.fill("http://test.www.school.example/phone.html#/homework/stu/section/:studentId/:bookId/:sectionId", map);
                        openWebPage(url, sectionName);
                    }
                }

                @Override
                public void onExpandOrCollapse(Node node, int position) {
                	// 记录节点展开折叠状态
                    if (node.isRoot() && node.isExpand()) {
                        // Finds the first other expanded chapter and collapses it, so opening one
                        // chapter closes the one already open.
                        int openIndex = -1;
                        for (int i = 0; i < treeAdapter.getCount(); i ++) {
                            Node otherNode = (Node) treeAdapter.getItem(i);
                            if (position != i && otherNode.isExpand() && otherNode.isRoot()) {
                                openIndex = i;
                                break;
                            }
                        }

                        if (openIndex != -1) {
                            treeAdapter.expandOrCollapse(openIndex);
                        }
                        // Stores the node's index in the adapter's full node list rather than its
                        // visible position.
                        VersionUpdatePrefs.putInt(BookSectionActivityV2.this, bookId + "_parent", treeAdapter.getNodes().indexOf(node));
                    } else if (node.getLevel() == 1 && node.isExpand() && !node.isLeaf()) {
                        VersionUpdatePrefs.putInt(BookSectionActivityV2.this, bookId, treeAdapter.getNodes().indexOf(node));
                    } else if (node.isRoot() && !node.isExpand()) {
                        // Closing a chapter clears both keys only when its position equals the
                        // saved chapter value; closing any other chapter leaves the saved state
                        // alone.
                        if (position == VersionUpdatePrefs.getIntOr(BookSectionActivityV2.this, bookId + "_parent", -1)) {
                            VersionUpdatePrefs.remove(BookSectionActivityV2.this, bookId + "_parent");
                            VersionUpdatePrefs.remove(BookSectionActivityV2.this, bookId);
                        }
                    } else if (node.getLevel() == 1 && !node.isExpand() && !node.isLeaf()) {
                        // Likewise, the saved level-1 row is forgotten only if the row being
                        // closed is the one saved.
                        if (position == VersionUpdatePrefs.getIntOr(BookSectionActivityV2.this, bookId, -1)) {
                            VersionUpdatePrefs.remove(BookSectionActivityV2.this, bookId);
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppLogger.debug("err", e);
        }
        sectionListView.setAdapter(treeAdapter);

        // With nothing saved the first row is expanded; otherwise the saved chapter is opened
        // first, so its children become visible rows before the saved level-1 position is looked
        // up.
        int parentPosition = VersionUpdatePrefs.getIntOr(BookSectionActivityV2.this, bookId + "_parent", -1);
        if (parentPosition == -1) {
            treeAdapter.expandOrCollapse(0);
        } else {
            treeAdapter.expandOrCollapse(parentPosition);
            int childPosition = VersionUpdatePrefs.getIntOr(BookSectionActivityV2.this, bookId, -1);
            // The saved level-1 row is reopened only if, after the chapter opened, the row at that
            // position is really one of its children.
            if (childPosition != -1 && isChildOf(childPosition, parentPosition)) {
                treeAdapter.expandOrCollapse(childPosition);
            }
        }
        // smoothScrollToPositionFromTop exists only from Honeycomb on; older devices fall back to
        // smoothScrollToPosition. The target is the saved chapter position, or -1 when none is
        // saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sectionListView.smoothScrollToPositionFromTop(parentPosition, 0);
        } else {
            sectionListView.smoothScrollToPosition(parentPosition);
        }

        loadStats();
    }

    /**
     * Compares the parent by reference, with both nodes read from visible positions.
     */
    private boolean isChildOf(int childPosition, int parentPosition) {
        Node parentNode = (Node) treeAdapter.getItem(parentPosition);
        Node childNode = (Node) treeAdapter.getItem(childPosition);
        return childNode.getParent() == parentNode;
    }

    /**
     * Rows come out in pre-order, each with the next counter id: chapters get parent id 0,
     * children their parent's id. Example: chapter A with children A1 (which has A1a) and A2 gives
     * rows A, A1, A1a, A2, where A1a points at A1.
     */
    private void buildNodes() {
        for (SectionInfo sectionInfo : sectionInfoList) {
            int id = idGenerator.increment();
            fileBeans.add(new FileBean(id, 0, "", sectionInfo));
            List<SectionChildrenInfo> children = sectionInfo.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                addChildNodes(children, id, 0);
            }
        }
    }

    /**
     * Called with level 0 for a chapter's children; it recurses only from level 0, so
     * grandchildren are added but anything below them is ignored.
     */
    private void addChildNodes(List<SectionChildrenInfo> children, int parentId, int level) {
        for (SectionChildrenInfo child : children) {
            int id = idGenerator.increment();
            fileBeans.add(new FileBean(id, parentId, "", child));
            if (level == 0 && !CollectionUtils.isEmpty(child.getChildren())) {
                addChildNodes(child.getChildren(), id, 1);
            }
        }
    }

    /**
     * A new task starts only when there is none or the previous one finished or was cancelled;
     * calls while one runs do nothing.
     */
    private void loadStats() {
        if (statsTask == null || statsTask.isFinished() || statsTask.isCancelled()) {
            statsTask = new LoadStatsTask();
            statsTask.execute();
        }
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    /** 打开单题报告网址 */
    private void openWebPage(String url, String title) {
        // WebViewActivity receives the address under "url" and the heading under "title".
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Cancels the stats request through AsyncTaskUtils and drops the reference before the
        // activity is torn down.
        AsyncTaskUtils.cancelTask(statsTask);
        statsTask = null;
        super.onDestroy();
    }

    /**
     * Adds pinned-section support: rows of view type 1 are reported as pinned to
     * PinnedSectionListView.
     */
    class SectionTreeAdapter <T> extends TreeListViewAdapter<T>  implements PinnedSectionListView.PinnedSectionAdapter {

        @Override
        public boolean isItemPinned(int viewType) {
            return viewType == 1;
        }

        @Override
        public int getItemViewType(int i) {
            Node node = (Node) getItem(i);
            // Example: an expanded chapter with children gives 1; a collapsed chapter, a chapter
            // without children, or any child row gives 0.
            return (node.isRoot() && !node.isLeaf() && node.isExpand()) ? 1 : 0;
        }

        public SectionTreeAdapter(ListView lv, Context context, List<T> list, int defaultExpandedLevels) throws IllegalArgumentException, IllegalAccessException {
            super(lv, context, list, defaultExpandedLevels);
        }

        /**
         * All three row kinds live in one item layout and are switched by visibility, so each bind
         * method sets all three, since a recycled view may last have shown another kind.
         */
        @Override public View getConvertView(Node node, int position, View view, ViewGroup parent) {
            SectionViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.listview_section_item_v2, parent, false);
                holder = new SectionViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (SectionViewHolder) view.getTag();
            }

            Object item = node.getItem();
            // A chapter without children shows as a section row without star, a chapter with
            // children as a header, a level-1 row as a section row with star, and anything deeper
            // as a leaf row.
            if (node.isRoot()) {
                SectionInfo sectionInfo = (SectionInfo)item;
                if (node.isLeaf()) {
                    holder.bindSection(sectionInfo.getSectionName(), sectionInfo.getSectionId(), node, false);
                } else {
                    holder.bindSectionHeader(sectionInfo, node);
                }
            } else if (node.getLevel() == 1) {
                SectionChildrenInfo childrenInfo = (SectionChildrenInfo)item;
                holder.bindSection(childrenInfo.getSectionName(), childrenInfo.getSectionId(), node, true);
            } else {
                SectionChildrenInfo childrenInfo = (SectionChildrenInfo)item;
                holder.bindLeaf(childrenInfo.getSectionName(), childrenInfo.getSectionId());
            }
            return view;
        }

        /**
         * 每章小节复用ViewHolder
         */
        class SectionViewHolder {
            private LinearLayout headLayout;
            private LinearLayout sectionLayout;
            private LinearLayout leafLayout;
            /** 章名称 */
            private TextView sectionNameText;
            private TextView leafStateText;
            /** 完成小节总次数 */
            private TextView completeCountText;
            /** 完成情况 a/b */
            private TextView completeStateText;

            private TextView leafText;

            private TextView headText;

            public SectionViewHolder(View view) {
                headLayout = (LinearLayout) view.findViewById(R.id.ll_head);
                sectionLayout = (LinearLayout) view.findViewById(R.id.ll_sec);
                leafLayout = (LinearLayout) view.findViewById(R.id.ll_leaf);
                sectionNameText = (TextView) view.findViewById(R.id.section_name_txt);
                leafStateText = (TextView) view.findViewById(R.id.tv_leaf_complete_state_txt);
                completeCountText = (TextView) view.findViewById(R.id.complete_section_count_txt);
                completeStateText = (TextView) view.findViewById(R.id.complete_state_txt);
                headText = (TextView) view.findViewById(R.id.tv_head);
                leafText = (TextView) view.findViewById(R.id.tv_leaf);
            }

            /**
             * The header shows the chapter name, the number of finished children and the expand or
             * collapse arrow.
             */
            public void bindSectionHeader(SectionInfo sectionInfo, Node node) {
                headLayout.setVisibility(View.VISIBLE);
                sectionLayout.setVisibility(View.GONE);
                leafLayout.setVisibility(View.GONE);
                headText.setText(sectionInfo.getSectionName());
                List<SectionChildrenInfo> children = sectionInfo.getChildren();
                int completes = 0;
                if (children != null && children.size() > 0) {
                    // Children are tallied only when the chapter's own id also has an entry in
                    // sectionStats.
                    if (sectionStats != null && sectionStats.containsKey(sectionInfo.getSectionId())) {
                        for (SectionChildrenInfo childrenInfo : children) {
                            final int[] stats = sectionStats.get(childrenInfo.getSectionId());
                            // A child counts when both numbers match: [3,3] counts, [2,3] does
                            // not, and a child with no entry is skipped. Children A [3,3] and B
                            // [1,3] give "x 1".
                            if (stats != null && stats[0] == stats[1]) {
                                completes ++;
                            }
                        }
                    }
                }
                completeCountText.setText("x " + completes);

                setArrowDrawable(completeCountText, node);
            }

            public void bindSection(String sectionName, String sectionId, Node node, boolean showStar) {
                headLayout.setVisibility(View.GONE);
                sectionLayout.setVisibility(View.VISIBLE);
                leafLayout.setVisibility(View.GONE);
                sectionNameText.setText(sectionName);
                // Example: stats {2,2} show "2/2" with ico_star1, stats {1,2} show "1/2" with
                // ico_star2.
                if (sectionStats != null && sectionStats.containsKey(sectionId)) {
                    final int[] stats = sectionStats.get(sectionId);
                    completeStateText.setText(stats[0] + "/" + stats[1]);
                    Drawable drawable = stats[0] == stats[1] ? getResources().getDrawable(R.drawable.ico_star1) : getResources().getDrawable(R.drawable.ico_star2);
                    // setCompoundDrawables draws with the drawable's own bounds, so they are set
                    // to its minimum size first.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    // showStar is true only for level-1 sections, so leaf chapters never show a star.
                    sectionNameText.setCompoundDrawables((showStar) ? drawable : null, null, null, null);
                } else {
                    // Clears text and star so a recycled view does not keep another row's values.
                    completeStateText.setText("");
                    sectionNameText.setCompoundDrawables(null, null, null, null);
                }

                setArrowDrawable(completeStateText, node);
            }

            /**
             * Puts the icon on the right of the given text view, replacing any other compound
             * drawables it had: a list arrow for leaves, otherwise the collapse icon when expanded
             * and the expand icon when collapsed.
             */
            private void setArrowDrawable(TextView textView, Node node) {
                Drawable arrowDrawable;
                if (node.isLeaf()) {
                    arrowDrawable = getResources().getDrawable(R.drawable.icon_list_right);
                } else {
                    arrowDrawable = node.isExpand() ? getResources().getDrawable(R.drawable.collapse) : getResources().getDrawable(R.drawable.expand);
                }
                arrowDrawable.setBounds(0, 0, arrowDrawable.getMinimumWidth(), arrowDrawable.getMinimumHeight());
                textView.setCompoundDrawables(null, null, arrowDrawable, null);
            }

            /**
             * The deepest rows show only their name and "a/b" count, with no star or arrow.
             */
            public void bindLeaf(String sectionName, String sectionId) {
                headLayout.setVisibility(View.GONE);
                sectionLayout.setVisibility(View.GONE);
                leafLayout.setVisibility(View.VISIBLE);
                leafText.setText(sectionName);

                if (sectionStats != null && sectionStats.containsKey(sectionId)) {
                    final int[] stats = sectionStats.get(sectionId);
                    leafStateText.setText(stats[0] + "/" + stats[1]);
                } else {
                    leafStateText.setText("");
                }
            }
        }
    }

    /** 查询每章小节的答题情况 */
    class LoadStatsTask extends HttpAsyncTask<String, Void, Map<String, int[]>> {

        @Override
        protected Map<String, int[]> runInBackground(String... params) throws Exception {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            int tryCount = 0;
            while (tryCount < 3) {
                try {
                    return statsService.getSectionStats(loginInfo.getAccess_token(), loginInfo.getStudentId(), bookId);
                } catch (Exception e) {
                    //忽略
                    tryCount += 1;
                }
            }
            throw new Exception("获取章节统计信息失败。");
        }

        @Override
        protected void onSuccess(Map<String, int[]> stringMap) {
            // Replaces the whole map; the redraw makes each visible row read the new counts when
            // it is bound.
            sectionStats = stringMap;
            treeAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(HttpResponse<Map<String, int[]>> response, Exception exception) {
            // Shows the failure to the user in an error alert.
            AlertHelper.showError(BookSectionActivityV2.this, exception);
        }
    }

}
