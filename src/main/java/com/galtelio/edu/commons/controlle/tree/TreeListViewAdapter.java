/*
 * Turns a list of data objects into a collapsible tree shown in a ListView. The constructor has
 * TreeHelper build the sorted full node list mAllNodes, then filter it into mNodes, the visible
 * rows that getCount, getItem and getView read. A row click calls the listener's onClick and then
 * expandOrCollapse. expandOrCollapse flips a non-leaf node's expand flag, refilters mNodes from
 * mAllNodes, refreshes the view and reports the change. Subclasses supply each row's view through
 * getConvertView.
 */
package com.galtelio.edu.commons.controlle.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 *内容在被点击之后动态展开与折叠(List)
 * 实现TreeListView的基类,将树节点转换为ListView中需要显示的ITEM
 * 所有适配器都应该继承自该类才能够实现树状展开与折叠
 * 子类只需要重写{@link #getConvertView(Node, int, View, ViewGroup)}
 * 获得ListView中每一个ITEM，而对不同的Node进行不同的设置
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {
    /**
     * 经过排序后的树结构
     */
    protected List<Node> mAllNodes;
    /**
     * 由于折叠展开等原因,所需要显示在ListView中的节点
     */
    protected List<Node> mNodes;
    protected LayoutInflater mInflater;
    protected Context mContext;

    /**
     * 节点点击后的回调接口
     */
    private OnTreeNodeClickListener onTreeNodeClickListener;

    public interface OnTreeNodeClickListener {
        /**
         * 当treenode被点击时回调
         */
        void onClick(Node node, int position);

        /**
         * 当需要打开或者关闭节点时,回调
         */
        void onExpandOrCollapse(Node node, int position);
    }
    public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener) {
        this.onTreeNodeClickListener = onTreeNodeClickListener;
    }

    /**
     * @param mTree     显示树的ListView
     * @param defaultExpandLevel 默认展开几级树
     */
    public TreeListViewAdapter(ListView mTree, Context context, List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        mContext = context;
        /**
         * 对所有的Node进行排序
         */
        mAllNodes = TreeHelper.getSortedNodes(datas, defaultExpandLevel);
        /**
         * 过滤出可见的Node
         */
        mNodes = TreeHelper.filterVisibleNode(mAllNodes);


        mInflater = LayoutInflater.from(context);

        /**
         * 设置节点点击时,可以展开以及关闭;并且回调onTreeNodeClickListener
         */
        mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onTreeNodeClickListener != null) {
                    // onClick fires for every row, leaf or not, and before the expand state
                    // changes, so position still indexes the list the user tapped.
                    onTreeNodeClickListener.onClick(mNodes.get(position), position);
                }
                expandOrCollapse(position);
            }
        });

    }

    /**
     * 相应ListView的点击事件 展开或关闭某节点
     */
    public void expandOrCollapse(int position) {
        Node n = mNodes.get(position);

        if (n != null) {//排除传入参数错误异常
            // Leaves are ignored here: no toggle, no refresh and no onExpandOrCollapse callback.
            if (!n.isLeaf()) {
                n.setExpand(!n.isExpand());
                // mNodes is rebuilt from the full list only after the flag flips, so the new
                // expand state is what the filter sees.
                mNodes = TreeHelper.filterVisibleNode(mAllNodes);

                notifyDataSetChanged();//刷新视图
                if (this.onTreeNodeClickListener != null) {
                    // indexOf finds the node's place in the refiltered list rather than reusing
                    // the clicked position.
                    this.onTreeNodeClickListener.onExpandOrCollapse(n, mNodes.indexOf(n));
                }
            }
        }
    }

    /**
     * 返回全部的节点集合(包含收缩与展开)
     */
    public List<Node> getAllNodes() {
        return mAllNodes;
    }

    /**
     * 返回可见的节点集合(收缩与展开)
     */
    public List<Node> getNodes() {
        return mNodes;
    }

    @Override
    public int getCount() {
        return mNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same node can get a different id after an expand or
        // collapse.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = mNodes.get(position);
        // Each row's view comes wholly from the subclass.
        convertView = getConvertView(node, position, convertView, parent);
        return convertView;
    }

    /**
     * 子类必须实现，返回每个节点对应的视图
     */
    public abstract View getConvertView(Node node, int position, View convertView, ViewGroup parent);

    /**
     * 沿父节点向上查找，返回该节点所在树的根节点
     */
    public Node getRootNode(Node node) {
        // Walks up one level per recursive call, matching the parent by reference against
        // mAllNodes. For example, with C under B under A, getRootNode(C) finds B and recurses,
        // then B finds A and recurses, and A has no parent, so A is returned. A parent missing
        // from mAllNodes stops the walk at the current node.
        if (node.getParent() != null) {
            List<Node> list = getAllNodes();
            for (int i = 0; i < list.size(); i++) {
                if (node.getParent() == list.get(i)) {
                    node = getRootNode(list.get(i));
                    break;
                }
            }
        }
        return node;
    }

}
