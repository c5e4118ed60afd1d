/*
 * Backs the organization-structure editing page. initTree builds a tree of all bdm_org records
 * under a synthetic root and caches it per tree control. getLeftSelectNode takes the checked nodes
 * of the cached left tree and points them at a target parent. submitClick walks the cached right
 * tree, recomputes parent, long number and level, and saves only the organizations that differ.
 * The later steps read the cached trees rather than the view controls, so edits must land in the
 * cache.
 */
package kd.imc.bdm.formplugin.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.TreeUtils;

/**
 * 组织架构调整：按当前开票组织架构初始化树，取出待移动的组织，保存调整后的架构
 */
class OrgTreeController {

    /**
     * Id of the synthetic root. It is also the parentid written for top-level organizations.
     */
    private static final String ROOT_ID = "-1";

    /**
     * 当前开票组织(bdm_org)按上级挂在根组织下，展示在树上并以树控件标识缓存
     */
    static void initTree(OrgTreeEditPlugin plugin, String treeKey) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("根组织", "OrgTreeController_0", "imc-bdm-formplugin"));
        root.setIsOpened(true);
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id,number,name,parent", null)) {
            TreeNode node = new TreeNode(org.getString("parent"), org.getString("id"),
                org.getString("number") + "_" + org.getString("name"));
            // Node data keeps number and name so collect can later write the parent's name.
            Map<String, String> data = new HashMap<>(4);
            data.put("id", node.getId());
            data.put("number", org.getString("number"));
            data.put("name", org.getString("name"));
            node.setData(data);
            nodes.add(node);
        }
        // Top nodes get their descendants attached, then are re-parented to the synthetic root.
        for (TreeNode top : TreeUtils.findRoot(nodes)) {
            TreeUtils.findChildren(top, nodes);
            top.setParentid(ROOT_ID);
            root.addChild(top);
        }
        TreeView treeView = plugin.getView().getControl(treeKey);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        // Cached under the control key, where getLeftSelectNode and submitClick read the trees
        // back.
        TreeUtils.putCache(plugin.getPageCache(), treeKey, root);
    }

    /**
     * 左树勾选的组织(连同下级)，上级改为目标组织；已随上级一起勾选的下级不重复取，不能移到自身或自身的下级
     */
    static List<TreeNode> getLeftSelectNode(OrgTreeEditPlugin plugin, String targetId) {
        TreeView leftTreeView = plugin.getView().getControl("left_tree");
        TreeNode leftRoot = TreeUtils.getCache(plugin.getPageCache(), "left_tree");
        List<String> checkedIds = leftTreeView.getTreeState().getCheckedNodeIds();
        List<TreeNode> selected = new ArrayList<>();
        for (String nodeId : checkedIds) {
            TreeNode node = leftRoot.getTreeNode(nodeId, OrgTreeEditPlugin.MAX_LEVEL);
            // Skips unknown ids, the root, and nodes that move along with a checked ancestor.
            if (node == null || ROOT_ID.equals(nodeId) || isBelowChecked(leftRoot, nodeId, checkedIds)) {
                continue;
            }
            // A target inside the moved node's id list would break the rule above, so the move is
            // refused with an exception.
            if (TreeUtils.getNodeIdList(node).contains(targetId)) {
                throw new KDBizException(ResManager.loadKDString("不能移到自身或自身的下级", "OrgTreeController_1", "imc-bdm-formplugin"));
            }
            // Only parentid on the cached node changes, and nothing is saved here.
            node.setParentid(targetId);
            selected.add(node);
        }
        return selected;
    }

    private static boolean isBelowChecked(TreeNode root, String nodeId, List<String> checkedIds) {
        for (String checkedId : checkedIds) {
            TreeNode checked = root.getTreeNode(checkedId, OrgTreeEditPlugin.MAX_LEVEL);
            // E.g. with A and its child B both checked, B is found in A's child ids and skipped,
            // since moving A carries B.
            if (!checkedId.equals(nodeId) && checked != null && TreeUtils.getChildIdList(checked).contains(nodeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按调整后的右树保存组织的上级、长编码与层级，返回 refresh 并关闭
     */
    static void submitClick(OrgTreeEditPlugin plugin) {
        TreeNode rightRoot = TreeUtils.getCache(plugin.getPageCache(), "right_tree");
        List<DynamicObject> changed = new ArrayList<>();
        for (TreeNode top : rightRoot.getChildren()) {
            // Children of the synthetic root start at level 1 with no parent and an empty long
            // number.
            collect(top, null, "", 1, changed);
        }
        ImcSaveServiceHelper.save(changed);
        plugin.getView().returnDataToParent("refresh");
        plugin.getView().close();
    }

    private static void collect(TreeNode node, TreeNode parent, String parentLongNumber, long level, List<DynamicObject> changed) {
        // Long number joins ids with dots. E.g. top 100 and child 200 give "100" and then
        // "100.200" at level 2.
        String longNumber = parentLongNumber.isEmpty() ? node.getId() : parentLongNumber + "." + node.getId();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.parseLong(node.getId()), "bdm_org");
        String parentId = parent == null ? ROOT_ID : parent.getId();
        // Organizations that do not load are skipped, but their children are still walked.
        if (org != null && (!parentId.equals(parentOf(org)) || !longNumber.equals(org.getString("longnumber"))
            || level != org.getLong("level"))) {
            org.set("parent", parent == null ? null : Long.valueOf(parentId));
            org.set("parentid", parentId);
            // Top-level organizations get a single space as parent name.
            org.set("parentname", parent == null ? " " : ((Map<?, ?>) parent.getData()).get("name"));
            org.set("longnumber", longNumber);
            org.set("level", level);
            changed.add(org);
        }
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            collect(child, node, longNumber, level + 1, changed);
        }
    }

    private static String parentOf(DynamicObject org) {
        DynamicObject parent = org.getDynamicObject("parent");
        // A missing parent maps to ROOT_ID, so it compares equal to the parent id used for
        // top-level nodes.
        return parent == null ? ROOT_ID : String.valueOf(parent.getPkValue());
    }
}
