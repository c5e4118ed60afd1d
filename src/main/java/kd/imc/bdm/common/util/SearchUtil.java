/*
 * Searches a tree cached in the page cache and steps through the matches. searchMember stores the
 * matching node ids as JSON, plus a current index, in the page cache. getLeftOrRight reads them
 * back to move focus one match at a time. The two must agree on left or right; getLeftOrRight
 * takes left when treeKey starts with left.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树的查找：按编码或名称找节点，上一个/下一个
 */
public class SearchUtil {

    /**
     * 找出文字含 text 的节点，聚焦第一个；结果存于页面缓存(左树 llist，右树 _resultlist)
     */
    public static void searchMember(String text, boolean left, IFormView view, IPageCache pageCache, TreeView treeView,
                                    String treeKey) {
        List<String> found = new ArrayList<>();
        TreeNode root = TreeUtils.getCache(pageCache, treeKey);
        for (TreeNode node : root == null ? new ArrayList<TreeNode>() : TreeUtils.getNodeList(root)) {
            // Node text is lowercased before the contains check, while text is used as given.
            if (node.getText() != null && node.getText().toLowerCase().contains(text)) {
                found.add(node.getId());
            }
        }
        pageCache.put(resultKey(left), JSON.toJSONString(found));
        // The index resets to 0 on every search, even one with no matches.
        pageCache.put(resultKey(left) + "_index", "0");
        if (found.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配的组织。", "SearchUtil_0", "imc-bdm-common"));
            return;
        }
        treeView.focusNode(root.getTreeNode(found.get(0), Integer.MAX_VALUE));
    }

    /**
     * 在上次查找的结果中聚焦上一个(direction 为 keys[0])或下一个(keys[1])
     */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, String direction, TreeView treeView,
                                      String[] keys, String treeKey) {
        boolean left = treeKey.startsWith("left");
        String json = pageCache.get(resultKey(left));
        List<String> found = json == null ? new ArrayList<>() : JSON.parseArray(json, String.class);
        if (found.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "SearchUtil_1", "imc-bdm-common"));
            return;
        }
        // A direction equal to keys[0] moves back one; anything else moves forward one.
        int index = Integer.parseInt(pageCache.get(resultKey(left) + "_index")) + (keys[0].equals(direction) ? -1 : 1);
        // An out-of-range move only shows a tip and leaves the stored index unchanged: with three
        // matches at index 2, moving forward gives 3 and reports the last one.
        if (index < 0 || index >= found.size()) {
            view.showTipNotification(index < 0 ? ResManager.loadKDString("已经是第一个。", "SearchUtil_2", "imc-bdm-common")
                    : ResManager.loadKDString("已经是最后一个。", "SearchUtil_3", "imc-bdm-common"));
            return;
        }
        pageCache.put(resultKey(left) + "_index", String.valueOf(index));
        treeView.focusNode(TreeUtils.getCache(pageCache, treeKey).getTreeNode(found.get(index), Integer.MAX_VALUE));
    }

    public static String resultKey(boolean left) {
        return left ? "llist" : "_resultlist";
    }
}
