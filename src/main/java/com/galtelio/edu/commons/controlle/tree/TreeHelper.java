/*
 * Turns a list of annotated data objects into linked tree nodes and returns them in depth-first
 * order, with the top levels expanded. convertDataToNodes reads the annotated fields by reflection
 * and links each node to its parent by id. addNode then walks each root's subtree in child order.
 * filterVisibleNode drops any node whose parent is collapsed, so it expects nodes whose expand
 * flags are already set.
 */
package com.galtelio.edu.commons.controlle.tree;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把带注解的数据对象转换为排好序的 Node 列表，并过滤出可见的节点
 */
public class TreeHelper {

    /**
     * Nodes in depth-first order from the roots (nodes whose parent id names no node); nodes up to
     * level defaultExpandLevel - 1 start expanded, so -1 or 0 leaves every node collapsed.
     */
    public static <T> List<Node> getSortedNodes(List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        List<Node> nodes = convertDataToNodes(datas);
        List<Node> result = new ArrayList<Node>();
        for (Node node : nodes) {
            if (node.isRoot()) {
                // Roots start at level 1, so with defaultExpandLevel 2 the roots and their
                // children are expanded and the grandchildren stay collapsed.
                addNode(result, node, defaultExpandLevel, 1);
            }
        }
        return result;
    }

    /**
     * 根节点以及父节点已展开的节点
     */
    public static List<Node> filterVisibleNode(List<Node> nodes) {
        List<Node> result = new ArrayList<Node>();
        for (Node node : nodes) {
            // Only the direct parent is checked. That is enough when collapses go through
            // setExpand(false), since that collapses every descendant too.
            if (node.isRoot() || node.getParent().isExpand()) {
                result.add(node);
            }
        }
        return result;
    }

    private static <T> List<Node> convertDataToNodes(List<T> datas) throws IllegalArgumentException,
            IllegalAccessException {
        List<Node> nodes = new ArrayList<Node>();
        Map<Integer, Node> byId = new HashMap<Integer, Node>();
        for (T t : datas) {
            int id = 0;
            int pId = 0;
            Object item = null;
            // Only fields declared by the object's own class are read, not inherited ones. A
            // missing id or parent id field leaves the value at 0. getInt needs a field of int or
            // a narrower primitive type, else it throws IllegalArgumentException.
            for (Field field : t.getClass().getDeclaredFields()) {
                if (field.getAnnotation(TreeNodeId.class) != null) {
                    field.setAccessible(true);
                    id = field.getInt(t);
                } else if (field.getAnnotation(TreeNodePid.class) != null) {
                    field.setAccessible(true);
                    pId = field.getInt(t);
                } else if (field.getAnnotation(TreeNodeItem.class) != null) {
                    field.setAccessible(true);
                    item = field.get(t);
                }
            }
            Node node = new Node(pId, item);
            nodes.add(node);
            // A later object with the same id replaces the earlier one in the map, so children
            // with that parent id attach only to the later node; the earlier node is still
            // returned.
            byId.put(id, node);
        }
        for (Node node : nodes) {
            Node parent = byId.get(node.pId);
            // A node whose parent id names no node stays a root. The self check keeps a node whose
            // parent id equals its own id from becoming its own parent.
            if (parent != null && parent != node) {
                node.parent = parent;
                parent.children.add(node);
            }
        }
        return nodes;
    }

    private static void addNode(List<Node> result, Node node, int defaultExpandLevel, int currentLevel) {
        result.add(node);
        if (defaultExpandLevel >= currentLevel) {
            node.setExpand(true);
        }
        // Children were added in the order of datas, so siblings keep their input order in the
        // result.
        for (Node child : node.children) {
            addNode(result, child, defaultExpandLevel, currentLevel + 1);
        }
    }
}
