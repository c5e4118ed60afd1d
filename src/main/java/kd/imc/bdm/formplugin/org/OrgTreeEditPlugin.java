/*
 * Drives a two-tree organization editor whose left and right tree roots live in the page cache,
 * with a snapshot of the starting left tree kept under SOURCE_NODE. afterCreateNewData must run
 * first, because reset and submitClick read that snapshot. A move (goClick) takes the nodes
 * returned by OrgTreeController.getLeftSelectNode and re-parents them under the single checked
 * right node, in both views and both cached roots, and records their ids. Reset puts the snapshot
 * back into both trees. Submit compares the right tree with the snapshot: if they are equal it
 * returns NOT_CHANGE to the parent and closes; otherwise it shows a confirm dialog, and a Yes
 * answer hands off to OrgTreeController.submitClick.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.TreeUtils;

/**
 * 组织架构树拖拽插件
 */
public class OrgTreeEditPlugin extends OrgImportPlugin {

    /**
     * 原始数据
     */
    private static final String LEFT_TREE = "left_tree";
    /**
     * 调整后的数据
     */
    private static final String RIGHT_TREE = "right_tree";
    /**
     * 缓存移动后的节点
     */
    public static final String MOVE_RIGHT_TREE = "move_right_tree";
    /**
     * 按钮-重置
     */
    private static final String BTN_RESET = "btn_reset";

    /**
     * Depth limit passed to TreeNode.getTreeNode when goClick looks up the checked node id in the
     * cached roots.
     */
    public static final int MAX_LEVEL = 20;
    /**
     * 点击确定后的回调ID
     */
    public static final String CALL_BACK_ID = "org_tree_save";

    /**
     * 记录原始数据
     */
    public static final String SOURCE_NODE = "SOURCE_NODE";

    /**
     * Page cache key for a JSON array of the ids moved by goClick; reset removes one
     * MOVE_RIGHT_TREE-prefixed cache entry per listed id.
     */
    public static final String MOVE_NODE_ID = "move_node_id";
    /**
     * Value handed back to the parent form when submit finds the right tree identical to the
     * snapshot.
     */
    public static final String NOT_CHANGE = "not_change";

    /**
     * 递归收集所有子孙节点
     *
     * @param childrenNode 子节点
     * @param parentNode   父节点
     */
    public static void findAllChildren(Set<TreeNode> childrenNode, TreeNode parentNode) {
        // Depth-first, so each child is added before its own descendants; the parent itself is
        // never added. Example: A with child B, and B with child C, yields {B, C}.
        List<TreeNode> children = parentNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode child : children) {
            childrenNode.add(child);
            findAllChildren(childrenNode, child);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both trees are initialized before the left root is read back, so the snapshot reflects
        // the freshly built tree, before any move.
        OrgTreeController.initTree(this, LEFT_TREE);
        OrgTreeController.initTree(this, RIGHT_TREE);
        TreeNode sourceTreeNode = TreeUtils.getCache(this.getPageCache(), LEFT_TREE);
        TreeUtils.putCache(this.getPageCache(), SOURCE_NODE, sourceTreeNode);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_RESET);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        super.treeNodeCheck(event);
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent event) {
        super.treeNodeDragged(event);
    }

    @Override
    public void search(SearchEnterEvent event) {
        super.search(event);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_RESET.equals(key)) {
            // Reset requires the same import-org permission that the confirm callback checks
            // before saving.
            PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_IMPORT_ORG);
            this.reset();
        }
    }

    private void reset() {
        TreeView rightTreeView = this.getView().getControl(RIGHT_TREE);
        rightTreeView.uncheckNode("-1");
        TreeView leftTreeView = this.getView().getControl(LEFT_TREE);
        leftTreeView.uncheckNode("-1");

        // The same snapshot object goes into both views and both cache keys, so after a reset the
        // right tree serializes exactly like SOURCE_NODE and submit reports no change.
        TreeNode sourceNode = TreeUtils.getCache(this.getPageCache(), SOURCE_NODE);
        rightTreeView.updateNode(sourceNode);
        leftTreeView.updateNode(sourceNode);
        TreeUtils.putCache(this.getPageCache(), RIGHT_TREE, sourceNode);
        TreeUtils.putCache(this.getPageCache(), LEFT_TREE, sourceNode);
        // Only the per-node MOVE_RIGHT_TREE entries are removed here; the MOVE_NODE_ID list itself
        // is left in the cache, and the next goClick appends to it.
        String idsStr = this.getPageCache().get(MOVE_NODE_ID);
        if (StringUtils.isNotBlank(idsStr)) {
            List<String> moveNodeIds = JSONArray.parseArray(idsStr, String.class);
            for (String nodeId : moveNodeIds) {
                TreeUtils.removeCache(this.getPageCache(), MOVE_RIGHT_TREE.concat(nodeId));
            }
        }
    }


    @Override
    public void submitClick() {
        TreeNode rightTreeNode = TreeUtils.getCache(this.getPageCache(), RIGHT_TREE);
        TreeNode sourceTreeNode = TreeUtils.getCache(this.getPageCache(), SOURCE_NODE);
        // Change detection compares the JSON serialization of the whole snapshot and the whole
        // right tree, so any structural or field difference, such as one moved node, counts as a
        // change.
        if (SerializationUtils.toJsonString(sourceTreeNode).equals(SerializationUtils.toJsonString(rightTreeNode))) {
            this.getView().showTipNotification(ResManager.loadKDString("组织架构没有变更", "OrgTreeEditPlugin_1", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            this.getView().returnDataToParent(NOT_CHANGE);
            this.getView().close();
            return;
        }
        // CALL_BACK_ID routes the dialog result back to confirmCallBack on this plugin.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALL_BACK_ID, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "OrgTreeEditPlugin_2", "imc-bdm-formplugin"));
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "OrgTreeEditPlugin_3", "imc-bdm-formplugin"));
        this.getView().showConfirm(ResManager.loadKDString("调整后，历史发票数据、开票项共享将按照新组织结构进行查看、统计、数据使用，是否确认调整？",
                "OrgTreeEditPlugin_7", "imc-bdm-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }


    @Override
    public void goClick() {
        TreeView rightTreeView = this.getView().getControl(RIGHT_TREE);
        TreeView leftTreeView = this.getView().getControl(LEFT_TREE);

        // The target must be exactly one checked node in the right tree: none shows a tip here,
        // and more than one shows a tip below.
        List<String> checkedNodeIds = rightTreeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择中一个右节点添加", "OrgTreeEditPlugin_4", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        // The left selection is fetched using the first checked id before the count check, and the
        // more-than-one branch returns without using it.
        List<TreeNode> leftSelectNode = OrgTreeController.getLeftSelectNode(this, checkedNodeIds.get(0));
        if (!CollectionUtils.isEmpty(checkedNodeIds) && checkedNodeIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选中一个右节点添加", "OrgTreeEditPlugin_5", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        // 获取右侧选中的焦点
        TreeNode rightRoot = TreeUtils.getCache(this.getPageCache(), RIGHT_TREE);
        // The target is looked up by the same id in both cached roots, which stay in the same
        // shape, so the moved nodes land under matching parents in both trees.
        TreeNode focusNode = rightRoot.getTreeNode(checkedNodeIds.get(0), MAX_LEVEL);

        TreeNode leftRoot = TreeUtils.getCache(this.getPageCache(), LEFT_TREE);
        TreeNode leftFocusNode = leftRoot.getTreeNode(checkedNodeIds.get(0), MAX_LEVEL);

        // Accumulates onto ids moved earlier in this page session, or starts a new list.
        String idsStr = this.getPageCache().get(MOVE_NODE_ID);
        List<String> moveNodeIds;
        if (StringUtils.isBlank(idsStr)) {
            moveNodeIds = new ArrayList<>(8);
        } else {
            moveNodeIds = JSONArray.parseArray(idsStr, String.class);
        }
        // 跳过置灰节点；与目标节点同名时不能移动
        for (TreeNode treeNode : leftSelectNode) {
            if (!"gray".equals(treeNode.getColor()) && treeNode.getText().equals(focusNode.getText())) {
                throw new KDBizException(ResManager.loadKDString("相同位置不能操作", "OrgTreeEditPlugin_6", "imc-bdm-formplugin"));
            }
        }
        for (TreeNode treeNode : leftSelectNode) {
            if ("gray".equals(treeNode.getColor())) {
                continue;
            }
            // Each non-gray node is detached from its old position in the cached roots and in the
            // views, and its id is recorded as moved.
            rightRoot.deleteChildNode(treeNode.getId());
            rightTreeView.deleteNode(treeNode.getId());

            leftRoot.deleteChildNode(treeNode.getId());
            leftTreeView.deleteNode(treeNode.getId());
            moveNodeIds.add(treeNode.getId());
        }
        // The full selection list, including any gray nodes, is then added under the target in
        // both views and both cached roots.
        if (!CollectionUtils.isEmpty(leftSelectNode)) {
            rightTreeView.addNodes(leftSelectNode);
            focusNode.addChildren(leftSelectNode);

            leftTreeView.addNodes(leftSelectNode);
            leftFocusNode.addChildren(leftSelectNode);

            // Both cache keys are given rightRoot, so after a move the cached left and right trees
            // are the same object.
            TreeUtils.putCache(this.getPageCache(), RIGHT_TREE, rightRoot);
            TreeUtils.putCache(this.getPageCache(), LEFT_TREE, rightRoot);
            this.getPageCache().put(MOVE_NODE_ID, JSONObject.toJSONString(moveNodeIds));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer proceeds, and permission is checked again at confirmation time before
        // the save is handed off.
        if (event.getResult() == MessageBoxResult.Yes) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_IMPORT_ORG);
            OrgTreeController.submitClick(this);
        }
    }
}
