package kd.imc.bdm.formplugin.org;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.LevelTreeNode;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.SearchUtil;
import kd.imc.bdm.common.util.TreeUtils;

public class OrgImportPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeCheckListener, TreeNodeDragListener, SearchEnterListener {

    private final static String LEFT_TREE = "left_tree";
    private final static String RIGHT_TREE = "right_tree";
    private final static String BTN_SUBMIT = "btn_submit";
    private final static String BTN_CANCEL = "btn_cancel";
    public final static String BTN_GO = "btngo";
    private final static String BTN_BACK = "btnback";
    private final static String CHECK_CHILD = "checkchild";
    /**
     * Depth limit passed to every getTreeNode lookup in this form.
     */
    private final static int MAXLEVEL = 20;
    private Boolean lazyLoad = null;

    @Override
    public void registerListener(EventObject event) {
        addClickListeners(BTN_SUBMIT, BTN_CANCEL, BTN_GO, BTN_BACK);
        addClickListeners("searchbefore_l", "searchnext_l", "searchbefore_r", "searchnext_r");
        // 左树点击监听
        TreeView leftTreeView = this.getView().getControl(OrgImportPlugin.LEFT_TREE);
        leftTreeView.addTreeNodeCheckListener(this);
        Search sl = this.getControl("searchapleft");
        sl.addEnterListener(this);
        // The expand query listener is needed only when children are fetched on demand.
        if (isLazyLoad()) {
            leftTreeView.addTreeNodeQueryListener(this);
        }
        // 右树点击监听
        TreeView rightTreeView = this.getView().getControl(OrgImportPlugin.RIGHT_TREE);
        rightTreeView.addTreeNodeCheckListener(this);
        rightTreeView.addTreeNodeDragListener(this);
        Search sr = this.getControl("searchapright");
        sr.addEnterListener(this);
    }

    /**
     * 初始化左右树
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        this.loadLeftTree();
        this.initRightTree();
    }

    @Override
    public void click(EventObject evt) {
        final String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_GO:
                // Import permission is checked before moving orgs right and before saving. Moving
                // orgs back needs no check.
                PermissionHelper.checkPermission("bdm", "bdm_org", ImcPermItemEnum.BDM_IMPORT_ORG);
                this.goClick();
                break;
            case BTN_BACK:
                this.backClick();
                break;
            case BTN_SUBMIT:
                PermissionHelper.checkPermission("bdm", "bdm_org", ImcPermItemEnum.BDM_IMPORT_ORG);
                this.submitClick();
                break;
            case "searchbefore_l":
            case "searchnext_l":
                // Dropping the "_l" or "_r" suffix leaves the "searchbefore" or "searchnext"
                // action name.
                SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key.substring(0, key.length() - 2),
                        this.getControl(LEFT_TREE), new String[]{"searchbefore", "searchnext"}, LEFT_TREE);
                break;
            case "searchbefore_r":
            case "searchnext_r":
                SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key.substring(0, key.length() - 2),
                        this.getControl(RIGHT_TREE), new String[]{"searchbefore", "searchnext"}, RIGHT_TREE);
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView treeView = (TreeView) event.getSource();
        // 判断是否左右树
        Boolean checkChild =
                (Boolean) this.getModel().getValue(LEFT_TREE.equals(treeView.getKey()) ? CHECK_CHILD : "checkchildright");
        TreeNode root = TreeUtils.getCache(this.getPageCache(), treeView.getKey());
        TreeNode node = root.getTreeNode(event.getNodeId().toString(), MAXLEVEL);
        if (checkChild) {
            if (event.getChecked()) {
                TreeUtils.checkChilds(treeView, node);
            } else {
                TreeUtils.unCheckChilds(treeView, node);
            }
        }
    }

    // 初始化右树
    private void initRightTree() {
        TreeNode rootNode = this.getRoot();
        TreeView treeRight = this.getView().getControl(RIGHT_TREE);
        // 查询组织信息
        Map<Object, DynamicObject> orgMap =
                BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("bdm_org"), null);
        List<TreeNode> nodeList = new ArrayList<>(orgMap.size());
        Set<Map.Entry<Object, DynamicObject>> entries = orgMap.entrySet();
        for (Map.Entry<Object, DynamicObject> ent : entries) {
            nodeList.add(this.buildRightTreeNode(ent.getValue()));
        }
        // 找出根节点和子节点
        List<TreeNode> roots = TreeUtils.findRoot(nodeList);
        // Every org root is hung under the virtual "-1" root, which cannot be removed or saved.
        for (TreeNode root : roots) {
            TreeUtils.findChildren(root, nodeList);
            rootNode.addChild(root);
        }
        treeRight.addNode(rootNode);
        rootNode.setIsOpened(true);
        TreeUtils.putCache(getPageCache(), RIGHT_TREE, rootNode);
    }

    // 构造右树节点
    private TreeNode buildRightTreeNode(DynamicObject obj) {
        TreeNode node = new TreeNode();
        String number = obj.getString("number");
        String name = obj.getString("name");
        node.setId(obj.getString("id"));
        // A parent can arrive either as a loaded object or as a raw id value, and both forms yield
        // the same parent id string.
        if (obj.get("parent") instanceof DynamicObject) {
            node.setParentid(obj.getDynamicObject("parent").getString("id"));
        } else {
            node.setParentid(obj.getString("parent"));
        }
        node.setText(number + "_" + name);
        Map<String, String> data = new HashMap<>();
        data.put("id", node.getId());
        data.put("number", number);
        data.put("name", name);
        data.put("status", obj.getString("status"));
        // Orgs bound to an enterprise are flagged "1" so that backClick refuses to remove them or
        // any ancestor that contains them.
        boolean isUnbound = obj.get("epinfo") == null; // 已绑定企业的组织，不允许左移删除
        if (!isUnbound) {
            node.setColor("gray"); // 已绑定企业的组织，树形置灰
        }
        data.put("epinfo", isUnbound ? "0" : "1");
        node.setData(data);
        return node;
    }

    private TreeNode getRoot() {
        // 构造根节点
        TreeNode rootRight = new TreeNode();
        rootRight.setId("-1");
        rootRight.setText(ResManager.loadKDString("根组织", "OrgImportPlugin_10", "imc-bdm-formplugin", new Object[0]));
        rootRight.setParentid("");
        return rootRight;
    }

    public void backClick() {
        // 获取右树的选中节点
        TreeView rightTreeView = this.getView().getControl(RIGHT_TREE);
        List<String> checkedNodeIds = rightTreeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择右树节点。", "OrgImportPlugin_1", "imc-bdm-formplugin",
                                    new Object[0]),
                            CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        // 校验是否绑定过企业
        TreeNode rightRoot = TreeUtils.getCache(getPageCache(), RIGHT_TREE);
        TreeNode focusNode;
        // Every checked node is validated before any deletion, so a single root or bound org in
        // the selection removes nothing.
        for (String checkedNodeId : checkedNodeIds) {
            focusNode = rightRoot.getTreeNode(checkedNodeId, MAXLEVEL);
            if ("-1".equals(focusNode.getId())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前选中组织为根组织，不能左移删除", "OrgImportPlugin_2",
                                "imc-bdm-formplugin", new Object[0]));
                return;
            }
            if (this.checkTreeBindEp(focusNode)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前选择组织中包含已绑定企业，不能左移删除", "OrgImportPlugin_3",
                                "imc-bdm-formplugin", new Object[0]));
                return;
            }
        }
        // 校验通过执行移除
        rightTreeView.deleteNodes(checkedNodeIds);
        for (String checkedNodeId : checkedNodeIds) {
            // 更新内存树形数据
            rightRoot.deleteChildNode(checkedNodeId);
        }
        TreeUtils.putCache(this.getPageCache(), RIGHT_TREE, rightRoot);
        // Moves focus back to the virtual root after the deleted nodes disappear from the view.
        rightTreeView.treeNodeClick(null, rightRoot.getId());
    }

    /**
     * 校验移除组织中，是否存在绑定企业的组织
     */
    private boolean checkTreeBindEp(TreeNode focusNode) {
        return !CollectionUtils.isEmpty(this.checkTreeBindEp(new ArrayList<>(), focusNode));
    }

    /**
     * 校验移除组织中，是否存在绑定企业的组织
     */
    private List<TreeNode> checkTreeBindEp(List<TreeNode> nodes, TreeNode focusNode) {
        // 校验当前节点
        Map<String, String> data = (Map<String, String>) focusNode.getData();
        if (data != null) {
            // A missing flag is treated as unbound. "1" is written only for orgs that carry
            // epinfo.
            String ep = data.getOrDefault("epinfo", "0");
            if ("1".equals(ep)) {
                // 存在绑定企业的组织，直接返回
                nodes.add(focusNode);
                return nodes;
            }
        }
        // 再校验子节点
        if (!CollectionUtils.isEmpty(focusNode.getChildren())) {
            focusNode.getChildren().forEach(node -> this.checkTreeBindEp(nodes, node));
        }
        return nodes;
    }

    /**
     * 左移右
     */
    public void goClick() {
        // 获取左树选中节点
        TreeView leftTreeView = this.getView().getControl(LEFT_TREE);
        List<String> selectIds = leftTreeView.getTreeState().getSelectedNodeId();
        if (!selectIds.isEmpty()) {
            // 根节点 删除
            selectIds.remove("root");
        }
        if (selectIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择左树节点。", "OrgImportPlugin_4", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        // 获取右树选中节点,校验右树必须仅仅只有一个节点被选中
        TreeView rightTreeView = this.getView().getControl(RIGHT_TREE);
        List<String> checkedNodeIds = rightTreeView.getTreeState().getCheckedNodeIds();
        // The right tree needs exactly one checked node as the mount point for the moved orgs.
        if (checkedNodeIds.size() != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一个右树节点。", "OrgImportPlugin_5", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return;
        }
        // 新增组织至编辑过的右树中
        TreeNode rightRoot = TreeUtils.getCache(getPageCache(), RIGHT_TREE);
        TreeNode focusNode = rightRoot.getTreeNode(checkedNodeIds.get(0), MAXLEVEL);
        List<TreeNode> selectList = this.getLeftSelectNode(checkedNodeIds.get(0));
        // 更新视图中，左树新增节点
        rightTreeView.addNodes(selectList);
        // 更新内存树形数据
        focusNode.addChildren(selectList);
        TreeUtils.putCache(getPageCache(), RIGHT_TREE, rightRoot);
    }

    // 提交按钮
    public void submitClick() {
        // Any stored org whose id is missing from the right tree is deleted, and everything still
        // in the tree is inserted or updated. Ids must be numeric strings for the Long parse in
        // the delete filter.
        TreeNode rightRoot = TreeUtils.getCache(getPageCache(), RIGHT_TREE);
        List<String> rightNodeIds = TreeUtils.getNodeIdList(rightRoot);
        Map<String, DynamicObject> existsOrgMap = this.queryExistsOrg();
        List<String> existOrgIds = new ArrayList<>(existsOrgMap.keySet());
        // 过滤删除原数据中需要删除的数据
        List<String> deleteOrgIds = existOrgIds.stream()
                .filter(o -> !rightNodeIds.contains(o))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(deleteOrgIds)) {
            DeleteServiceHelper.delete("bdm_org_tree_list",
                    new QFilter("id", "in", deleteOrgIds.stream().map(Long::parseLong).toArray()).toArray());
        }
        // 组装需要插入的数据
        List<DynamicObject> insertList = new ArrayList<>();
        LevelTreeNode levelTreeNode = new LevelTreeNode(0L, rightRoot);
        // Starts at level 0 with no parent, so the levels and long numbers are rebuilt from the
        // tree structure rather than from stored values.
        parseSaveData(insertList, levelTreeNode, null, existsOrgMap, "");
        if (insertList.size() != 0) {
            ImcSaveServiceHelper.save(insertList);
        }
        this.getView().returnDataToParent("refresh");
        this.getView().close();
    }

    /**
     * 组装需要保存的组织数据
     *
     * @param dataList      需要保存的数据列表
     * @param levelTreeNode 当前节点携带的层次
     * @param parentNode    父节点携带的层次
     * @param existsOrgMap  已存在的组织数据
     * @param parentLongNum 父节点的长编码
     */
    public static void parseSaveData(List<DynamicObject> dataList, LevelTreeNode levelTreeNode,
                                     LevelTreeNode parentNode, Map<String, DynamicObject> existsOrgMap, String parentLongNum) {
        TreeNode node = levelTreeNode.getTreeNode();
        DynamicObject dObj;
        // Under the "-1" root, parentLongNum stays "", so the first real level starts a new long
        // number.
        if (!node.getId().equals("-1")) {
            if (!"".equals(parentLongNum)) {
                parentLongNum = parentLongNum + "." + node.getId();
            } else {
                parentLongNum = node.getId();
            }
            Map<String, String> data = (Map<String, String>) node.getData();
            dObj = existsOrgMap.get(node.getId());
            // A node with a blank name is not saved, and its whole subtree is skipped because the
            // method returns before recursing.
            if (StringUtils.isBlank(data.get("name"))) {
                return;
            }
            // 如果能查到数据，那么说明已存在当前数据，直接更新
            if (dObj != null) {
                // 更新父节点和长编码
                dObj.set("parent", node.getParentid());
                dObj.set("longnumber", parentLongNum);
                dObj.set("level", null == parentNode ? 0 : parentNode.getLevel() + 1L);
                // This overwrites the parent that was set just above. Under the "-1" root, the
                // parent comes out as "-1" with parentname " ", because that root carries no data
                // map.
                OrgImportPlugin.fillInParent(dObj, parentNode);
            } else {
                dObj = BusinessDataServiceHelper.newDynamicObject("bdm_org_tree_list");
                // 获取需要的数据
                dObj.set("id", node.getId());
                dObj.set("number", data.get("number"));
                dObj.set("longnumber", parentLongNum);
                dObj.set("name", data.get("name"));
                dObj.set("basename", data.get("name"));
                dObj.set("enterprisemainorg", "0");
                dObj.set("status", "C");
                dObj.set("createtime", new Date());
                dObj.set("modifytime", new Date());
                dObj.set("creator", RequestContext.get().getUserId());
                dObj.set("enable", "1");
                if (null == parentNode) {
                    // 如果为根节点，那么层级为0且没有父级
                    dObj.set("level", 0);
                    OrgImportPlugin.fillInParent(dObj, null);
                } else {
                    dObj.set("level", parentNode.getLevel() + 1L);
                    OrgImportPlugin.fillInParent(dObj, parentNode);
                }
            }
            // 更新到执行结果中
            dataList.add(dObj);
        }
        // 获取到孩子节点信息
        if (!CollectionUtils.isEmpty(node.getChildren())) {
            for (TreeNode child : node.getChildren()) {
                // 将每个孩子都生成需要的内容
                LevelTreeNode levelChild = new LevelTreeNode(levelTreeNode.getLevel() + 1L, child);
                // Passes the long number just extended with this node's id, so every descendant
                // inherits the full path.
                OrgImportPlugin.parseSaveData(dataList, levelChild, levelTreeNode, existsOrgMap, parentLongNum);
            }
        }
    }

    // 填充父级信息
    private static void fillInParent(DynamicObject dObj, LevelTreeNode parentLevelNode) {
        if (parentLevelNode == null) {
            dObj.set("parent", "-1");
            dObj.set("parentid", "-1");
            dObj.set("parentname", " ");
            return;
        }
        TreeNode parentNode = parentLevelNode.getTreeNode();
        if (parentNode != null) {
            dObj.set("parent", parentNode.getId());
            dObj.set("parentid", parentNode.getId());
            Map<String, String> parentData = (Map<String, String>) parentNode.getData();
            if (parentData != null) {
                dObj.set("parentname", parentData.get("name"));
            } else {
                dObj.set("parentname", " ");
            }
        } else {
            dObj.set("parent", "-1");
            dObj.set("parentid", "-1");
            dObj.set("parentname", " ");
        }
    }

    /**
     * 获取左树已选节点，并重新组装树形数据
     *
     * @param rightFocusId 右树新增组织需要挂载在的节点
     */
    private List<TreeNode> getLeftSelectNode(String rightFocusId) {
        TreeView leftTreeView = this.getView().getControl(LEFT_TREE);
        TreeNode leftRoot = TreeUtils.getCache(getPageCache(), LEFT_TREE);
        // 判断是否包含选中的节点
        List<String> selectIds = leftTreeView.getTreeState().getSelectedNodeId();
        List<String> existsIdList = TreeUtils.getNodeIdList(TreeUtils.getCache(getPageCache(), RIGHT_TREE));
        Boolean checkChild = (Boolean) this.getModel().getValue(CHECK_CHILD);
        List<String> longNumberList = new ArrayList<>();
        List<TreeNode> treeNodeList = new ArrayList<>();
        int existsSize = 0;
        for (String nodeId : selectIds) {
            if (existsIdList.contains(nodeId)) {
                // 统计存在的数据个数，如果全部都存在，那么抛出异常提示
                existsSize++;
                continue;
            }
            TreeNode treeNode = leftRoot.getTreeNode(nodeId, MAXLEVEL);
            if (!checkChild) {
                longNumberList.add(treeNode.getLongNumber());
                treeNodeList.add(TreeUtils.copyNode(treeNode));
            } else {
                // 如果勾选带下级，那么获取子节点数据
                List<TreeNode> subList = TreeUtils.getNodeList(treeNode);
                for (TreeNode node : subList) {
                    if (existsIdList.contains(node.getId()) || longNumberList.contains(node.getLongNumber())) {
                        continue;
                    }
                    longNumberList.add(node.getLongNumber());
                    treeNodeList.add(TreeUtils.copyNode(node));
                }
            }
        }
        // Throws only when every selected id is already in the right tree. A partial overlap still
        // adds the remaining orgs.
        if (selectIds.size() == existsSize) {
            throw new KDBizException(
                    ResManager.loadKDString("当前所选组织已全部加入到右边节点，请重新选择", "OrgImportPlugin_6", "imc-bdm-formplugin",
                            new Object[0]));
        }
        Map<String, String> parentIdMap = this.getParentIdMap(longNumberList);
        for (TreeNode treeNode : treeNodeList) {
            treeNode.setParentid(parentIdMap.get(treeNode.getId()));
        }
        // 找出根节点
        List<TreeNode> roots = TreeUtils.findRoot(treeNodeList);
        for (TreeNode root : roots) {
            // 找到所有的叶子
            TreeUtils.findChildren(root, treeNodeList);
            // 将根节点挂载在指定的节点下
            root.setParentid(rightFocusId);
        }
        return roots;
    }

    // 根据长编码获取各节点的父级ID
    private Map<String, String> getParentIdMap(List<String> longNumberList) {
        Map<String, String> parentIdMap = new HashMap<>(16);
        for (String longNum : longNumberList) {
            String id = longNum;
            int index = longNum.lastIndexOf('.');
            if (index >= 0) {
                id = longNum.substring(index + 1);
            }
            String parent = "";
            // Walks up one dot-separated prefix at a time. An empty parent means no selected
            // ancestor exists, so the node becomes a root of the returned set.
            while (index >= 0) {
                String sub = longNum.substring(0, index);
                if (!longNumberList.contains(sub)) {
                    index = sub.lastIndexOf('.');
                    continue;
                }
                int subIndex = sub.lastIndexOf('.');
                if (subIndex <= 0) {
                    parent = sub;
                } else {
                    parent = sub.substring(subIndex + 1);
                }
                break;
            }
            parentIdMap.put(id, parent);
        }
        return parentIdMap;
    }

    // 查询已存在的组织
    private Map<String, DynamicObject> queryExistsOrg() {
        try (DataSet ds = ORM.create()
                .queryDataSet("BusinessDataServiceHelper.load", "bdm_org_tree_list", "id", null)) {
            List<Object> idList = new ArrayList<>();
            ds.forEach(row -> idList.add(row.get(0)));
            DynamicObject[] orgList =
                    BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(
                            "bdm_org_tree_list"));
            // Keyed by id string to match tree node ids. If an id repeats, the later object wins.
            return Stream.of(orgList).collect(Collectors.toMap(k -> k.getString("id"), v -> v, (v1, v2) -> v2));
        }
    }

    // 初始化左树
    private void loadLeftTree() {
        // In lazy mode, only orgs whose parent is 0 are loaded at first. Deeper levels are fetched
        // on expand.
        Long root = null;
        if (isLazyLoad()) {
            // 采用懒加载，只查询根节点
            root = 0L;
        }
        List<TreeNode> nodeList = this.queryOrgStructure(root);
        TreeView treeLeftView = this.getView().getControl(LEFT_TREE);
        TreeUtils.build(treeLeftView, nodeList, this.getPageCache(), false);
    }

    // 查询组织信息
    private List<TreeNode> queryOrgStructure(Long parent) {
        List<TreeNode> nodeList = new ArrayList<>();
        QFilter qFilter = new QFilter("view.treetype", "=", "15");
        if (parent != null) {
            qFilter.and("parent", "=", parent);
        }
        Set<Long> ids = new HashSet<>();
        // 获取组织视图下的bos_org_structure的组织结构数据
        try (DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure",
                "org.id, org.number, org.name, parent.id, level, view.treetype",
                qFilter.toArray(), "level")) {
            // Rows are ordered by level, so when an org appears more than once, the first
            // (lowest-level) row is kept.
            for (Row rootRow : ds) {
                TreeNode rootLeft = new TreeNode();
                Long leftRootId = rootRow.getLong("org.id");
                if (ids.contains(leftRootId)) {
                    continue;
                }
                ids.add(leftRootId);
                rootLeft.setId(leftRootId.toString());
                rootLeft.setParentid(rootRow.getLong("parent.id").toString());
                // The long number starts as the org's own id.
                rootLeft.setLongNumber(rootLeft.getId());
                rootLeft.setText(rootRow.getString("org.number") + " " + rootRow.getString("org.name"));
                // In lazy mode, each loaded node gets an empty child list before its children are
                // queried.
                if (parent != null) {
                    rootLeft.setChildren(new ArrayList<>());
                }
                Map<String, String> data = Maps.newHashMapWithExpectedSize(8);
                data.put("isNew", "1");
                data.put("name", rootRow.getString("org.name"));
                data.put("number", rootRow.getString("org.number"));
                data.put("id", rootRow.getLong("org.id").toString());
                data.put("epinfo", "0"); // 0 未绑定
                data.put("level", rootRow.getString("level"));
                rootLeft.setData(data);
                nodeList.add(rootLeft);
            }
        }
        return nodeList;
    }

    // 节点拖动，右树
    @Override
    public void treeNodeDragged(TreeNodeDragEvent event) {
        if (event == null) {
            return;
        }
        String toParentId = event.getToParentId().toString();
        String fromParentId = event.getFromParentId().toString();
        // Reordering within the same parent is ignored because sibling order is never saved.
        if (toParentId.equals(fromParentId)) {
            return; // 同级拖拽，不需要调整
        }
        TreeNode root = TreeUtils.getCache(this.getPageCache(), RIGHT_TREE);
        String nodeId = event.getNodeId().toString();
        TreeNode currNode = root.getTreeNode(nodeId, MAXLEVEL);
        if (currNode == null) {
            return;
        }
        // 判断是否拖动到子节点之下
        List<String> childList = TreeUtils.getChildIdList(currNode);
        // Dropping a node under one of its own descendants would create a cycle, so such a drop is
        // ignored.
        if (childList.contains(toParentId)) {
            return;
        }
        currNode.setParentid(toParentId);
        // 界面操作
        TreeView rightTreeView = this.getView().getControl(RIGHT_TREE);
        // The view node is removed and re-added so it is drawn under its new parent id.
        rightTreeView.deleteNode(currNode.getId());
        rightTreeView.addNode(currNode);
        // 更新内存树形数据
        TreeNode toNode = root.getTreeNode(toParentId, MAXLEVEL);
        TreeNode fromNode = root.getTreeNode(fromParentId, MAXLEVEL);
        // If the old parent is not found in the cached tree, the node is removed from the root's
        // direct children instead.
        if (fromNode != null) {
            fromNode.deleteChildNode(nodeId);
        } else {
            root.deleteChildNode(nodeId);
        }
        if (toNode != null) {
            toNode.addChild(currNode);
        }
        // The cached tree defines the saved hierarchy, because parseSaveData takes parents from
        // tree position.
        TreeUtils.putCache(this.getPageCache(), RIGHT_TREE, root);
    }

    @Override
    public void search(SearchEnterEvent event) {
        Search search = (Search) event.getSource();
        boolean leftSearch = "searchapleft".equals(search.getKey());
        String text = event.getText();
        if (StringUtils.isNotBlank(text)) {
            String control = leftSearch ? LEFT_TREE : RIGHT_TREE;
            SearchUtil.searchMember(text.toLowerCase().trim(), leftSearch, this.getView(), this.getPageCache(),
                    this.getView().getControl(control), control);
        } else {
            // Blank input clears the cached search result for that side, so the previous and next
            // buttons no longer step through stale matches.
            this.getPageCache().put(SearchUtil.resultKey(leftSearch), null);
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请输入编码或名称后按回车键。", "OrgImportPlugin_9", "imc-bdm-formplugin",
                                    new Object[0]),
                            CommonConstant.SHOW_TIPNOTIFICATION_TIME);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // Node ids in the left tree are org ids, so they must parse as Long.
        String nodeId = (String) event.getNodeId();
        TreeView treeView = (TreeView) event.getSource();
        List<TreeNode> nodeList = this.queryOrgStructure(Long.parseLong(nodeId));
        TreeNode root = TreeUtils.getCache(this.getPageCache(), treeView.getKey());
        TreeNode node = root.getTreeNode(nodeId, MAXLEVEL);
        // 将查询到的子节点加入到node中
        node.setChildren(nodeList);
        TreeUtils.putCache(this.getPageCache(), treeView.getKey(), root);
        if (nodeList.isEmpty()) {
            treeView.addNode(null);
        } else {
            treeView.addNodes(nodeList);
        }
    }

    /**
     * The config value is read once per plugin instance and then reused. Only "1" enables lazy
     * loading.
     */
    private Boolean isLazyLoad() {
        if (lazyLoad == null) {
            lazyLoad = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.BDM_ORG_LAZYLOAD));
            return lazyLoad;
        }
        return lazyLoad;
    }
}
