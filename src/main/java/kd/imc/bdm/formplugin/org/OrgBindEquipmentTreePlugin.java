/*
 * Grants or revokes one device for a set of organizations, chosen in an organization tree and
 * shown in a list beside it. afterCreateNewData copies the device and editing-organization
 * parameters into the page cache. loadTree then builds the tree, pre-checks the organizations
 * whose devlist_tag already holds the device, and hands their ids to
 * refreshRightBillListViewByClickTreeNode, which filters the list and caches the ids under
 * checkOrgIds. Check events rewrite that cached list, and the toolbar auth and unauth actions read
 * it, edit and save each organization, then reload the tree. The page cache is the only state
 * carried between events, so afterCreateNewData must run before any check or click.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.TreeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 主体维度设备授权页面
 *
 */
public class OrgBindEquipmentTreePlugin extends AbstractFormPlugin implements TreeNodeCheckListener {


    /**
     * Control keys for the organization tree and the organization list on this form.
     */
    private static final String VIEW_TREE = "treeviewap";
    private static final String VIEW_BILL_LIST = "billlistap";
    /**
     * These three keys name both the incoming custom parameters and the page-cache entries that
     * hold their values.
     */
    private static final String EQUIPMENT_ID = "equipmentid";
    private static final String DEV_NO = "devNo";
    private static final String TERMINAL_NO = "terminalNo";
    private static final String ORG_ID = "orgId";
    /**
     * Page-cache key for a JSON array of the checked organization ids, written on every list
     * refresh and read by auth.
     */
    private static final String PAGE_CACHE_CHECK_ORG_IDS = "checkOrgIds";


    /**
     * Tree check events go to treeNodeCheck, and clicks on the toolbarap toolbar go to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        // 组织树
        TreeView treeView = this.getControl(VIEW_TREE);
        // 组织树監聽
        treeView.addTreeNodeCheckListener(this);
        this.addItemClickListeners("toolbarap");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object equipmentId = customParams.get(EQUIPMENT_ID);
        Object orgEditPluginOrgId = customParams.get(ORG_ID);
        String devNo = (String) customParams.get(DEV_NO);
        String terminalNo = (String) customParams.get(TERMINAL_NO);
        // Values are stored as strings, so a missing equipmentId or orgId becomes the text "null",
        // and the Long.parseLong in loadTree then throws.
        this.getPageCache().put(EQUIPMENT_ID, String.valueOf(equipmentId));
        this.getPageCache().put(DEV_NO, devNo);
        this.getPageCache().put(TERMINAL_NO, terminalNo);
        this.getPageCache().put(ORG_ID, String.valueOf(orgEditPluginOrgId));
        // A null childrenOrgIds makes loadTree pre-check organizations by their devlist_tag.
        loadTree(String.valueOf(equipmentId), String.valueOf(orgEditPluginOrgId), null);

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Other toolbar items are ignored.
        if ("auth".equals(itemKey)) {//授权
            auth(0);
        } else if ("unauth".equals(itemKey)) {//撤销授权
            auth(1);
        }

    }


    /**
     * An authType of 0 grants the device; any other value revokes it from each checked
     * organization.
     */
    private void auth(int authType) {
        String devNo = this.getPageCache().get(DEV_NO);
        String equipmentId = this.getPageCache().get(EQUIPMENT_ID);
        String terminalNo = this.getPageCache().get(TERMINAL_NO);
        //编辑来的
        String editMainOrgId = this.getPageCache().get(ORG_ID);
        // The enterprise of the editing organization becomes the epinfo of every organization
        // granted the device.
        DynamicObject enterpriseDynamicObject = TaxUtils.getEnterpriseDynamicObjectByOrg(Long.parseLong(editMainOrgId));
        //用户选的要被授权的组织
        String cacheCheckOrgIds = this.getPageCache().get(PAGE_CACHE_CHECK_ORG_IDS);
        JSONArray jsonArray = JSONObject.parseArray(cacheCheckOrgIds);
        List<Long> checkOrgLongIds = new ArrayList<>();
        if (!jsonArray.isEmpty()) {
            // Only the first element is inspected: if it is a String, every element is parsed as
            // text; otherwise fastjson converts the whole array to Long.
            if (jsonArray.get(0) instanceof String) {
                for (Object o : jsonArray) {
                    checkOrgLongIds.add(Long.parseLong((String) o));
                }
            } else {
                checkOrgLongIds = jsonArray.toJavaList(Long.class);
            }
            //编辑来的不管是否选上都是选上状态并且包含其中
            checkOrgLongIds.remove(Long.parseLong(editMainOrgId));
            QFilter qFilter = new QFilter("id", QCP.in, checkOrgLongIds);
            DynamicObject[] checkOrgDynamicList = BusinessDataServiceHelper.load("bdm_org",
                    "id,number,name,parent,longnumber,enterprisemainorg,defaultdev,devlist_tag,epinfo,defaultterminal",
                    qFilter.toArray());
            for (DynamicObject checkOrgDynamicObject : checkOrgDynamicList) {
                //这里肯定是开票主体维度下的
                String devList = checkOrgDynamicObject.getString("devlist_tag");
                // Example: devlist_tag "101,102" with equipmentId "103" becomes "101,102,103",
                // while "102" would leave it unchanged. defaultdev and defaultterminal are only
                // set when the list was empty, but epinfo is set either way.
                if (authType == 0) {
                    //如果设备为空直接设置
                    if (StringUtils.isEmpty(devList)) {
                        checkOrgDynamicObject.set("devlist_tag", equipmentId);
                        checkOrgDynamicObject.set("defaultdev", devNo);
                        checkOrgDynamicObject.set("defaultterminal", terminalNo);
                    } else {
                        //判断开票主体下的设备中是否包含这个设备号
                        if (!Arrays.asList(devList.split(",")).contains(equipmentId)) {
                            //如果不包含加上
                            checkOrgDynamicObject.set("devlist_tag", devList + "," + equipmentId);
                        }
                    }
                    checkOrgDynamicObject.set("epinfo", enterpriseDynamicObject);
                } else {
                    unAuth(devNo, equipmentId, checkOrgDynamicObject, devList);
                }
            }
            // All loaded organizations are saved in one call after the loop. The device's related
            // organizations are then refreshed asynchronously by devNo, and the parent form
            // receives "success".
            ImcSaveServiceHelper.save(checkOrgDynamicList);
            EquipmentHelper.asyncRefreshEuipmentRelateOrg(devNo);
            this.getView().returnDataToParent("success");
            if (authType == 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("授权成功", "OrgBindEquipmentTreePlugin_0", "imc-bdm-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("撤销授权成功", "OrgBindEquipmentTreePlugin_1", "imc-bdm-formplugin", new Object[0]));
            }
            //重新加载一遍树
            loadTree(equipmentId, editMainOrgId, null);
        } else {
            // Reached when the cached array is empty, so nothing is loaded or saved.
            this.getView().showErrorNotification(ResManager.loadKDString("请至少选中一个组织进行授权", "OrgBindEquipmentTreePlugin_2", "imc-bdm-formplugin", new Object[0]));

        }
    }

    /**
     * Example: devList "101,103" without "103" becomes "101". Removing "101" from "101" leaves no
     * devices, so epinfo is cleared and the tag becomes empty. defaultdev is cleared whenever it
     * equals devNo, even if other devices remain, and defaultterminal is left as it is.
     */
    private void unAuth(String devNo, String equipmentId, DynamicObject checkOrgDynamicObject, String devList) {
        if (StringUtils.isEmpty(devList)) {
            return;
        }
        List<String> devs = Arrays.stream(devList.split(",")).collect(Collectors.toList());
        //剔除这个设备
        devs.remove(equipmentId);
        //如果是他的默认设备需要剔除
        if (checkOrgDynamicObject.getString("defaultdev").equals(devNo)) {
            checkOrgDynamicObject.set("defaultdev", "");
        }
        //如果没有设备了主体所属企业要清空
        if (devs.size() == 0) {
            checkOrgDynamicObject.set("epinfo", null);
            checkOrgDynamicObject.set("devlist_tag", "");
        } else {
            checkOrgDynamicObject.set("devlist_tag", String.join(",", devs));
        }
    }


    /**
     * Candidate organizations are the editing organization and its children that are not bound to
     * an enterprise, plus, when the editing organization is found, its unbound siblings and their
     * children, and every organization sharing its epinfo.
     */
    private void loadTree(String equipmentId, String orgEditPluginOrgId, List<Long> childrenOrgIds) {
        // 组织树
        TreeView treeView = this.getControl(VIEW_TREE);
        Set<Long> orgIds = new HashSet<>(16);
        // orgObj is null when the id matches no bdm_org row; then only the first group of
        // candidates is used.
        DynamicObject orgObj = QueryServiceHelper.queryOne("bdm_org"
                , String.join(",", "parent", "epinfo")
                , new QFilter("id", QCP.equals, Long.parseLong(orgEditPluginOrgId)).toArray());
        //当前登录主体自己和没有跟企业绑定的子主体
        orgIds.addAll(OrgHelper.getChildrenOrgIdsNotBindEnterprise(Long.parseLong(orgEditPluginOrgId), true));
        //如果是开票主体查看相同父级组织的主体和开票主体，没有则查看全部开票主体包含总公司，父级组织不同异地开票主体不同
        if (orgObj != null) {
            DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org"
                    , "id"
                    , new QFilter("parent", QCP.equals, String.valueOf(orgObj.getLong("parent"))).and("epinfo", QCP.equals, 0L).toArray());
            for (DynamicObject org : orgs) {
                orgIds.addAll(OrgHelper.getChildrenOrgIdsNotBindEnterprise(org.getLong("id"), true));
            }
            //自己所属开票主体下的组织都查让他们知道自己分了几个号
            DynamicObjectCollection authOrgs = QueryServiceHelper.query("bdm_org"
                    , "id"
                    , new QFilter("epinfo", QCP.equals, orgObj.getLong("epinfo")).toArray());
            orgIds.addAll(authOrgs.stream().map(authOrg ->
                            authOrg.getLong("id"))
                    .collect(Collectors.toList()));
        }
        QFilter qFilter = new QFilter("id", QCP.in, orgIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org",
                "id,number,name,parent,longnumber,enterprisemainorg,devlist_tag", qFilter.toArray());
        List<TreeNode> nodeList = new ArrayList<>(collection.size());
        List<TreeNode> checkTreeNodeList = new ArrayList<>(collection.size());
        List<Long> checkOrgLongIds = new ArrayList<>(collection.size());
        // With no rows the old tree stays in place, but the empty check and the refresh still run,
        // leaving the cached ids as an empty array.
        if (CollectionUtils.isNotEmpty(collection)) {
            treeView.deleteAllNodes();
            for (DynamicObject orgDynamicObject : collection) {
                //企业节点不显示除了本身
                if ("1".equals(orgDynamicObject.getString("enterprisemainorg"))) {
                    //过滤非本身
                    if (Long.parseLong(orgEditPluginOrgId) != orgDynamicObject.getLong("id")) {
                        continue;
                    }
                }
                String parentId = orgDynamicObject.getString("parent");
                String id = orgDynamicObject.getString("id");
                String name = orgDynamicObject.getString("name");
                TreeNode node = new TreeNode();
                node.setId(id);
                node.setText(name);
                node.setIsOpened(true);
                node.setCheckable(true);
                node.setParentid(parentId);
                //左侧的树不用管 只用把右侧编辑进来的都给选中
                if (childrenOrgIds != null) {
                    for (Long childrenOrgId : childrenOrgIds) {
                        if (childrenOrgId == orgDynamicObject.getLong("id")) {
                            //可能是多个组织从一个编辑中进来去重
                            if (!checkOrgLongIds.contains(childrenOrgId)) {
                                checkTreeNodeList.add(node);
                                checkOrgLongIds.add(Long.parseLong(id));
                            }
                        }
                    }
                } else {
                    //没有传childrenOrgIds说明是正常点设备授权进来的需要勾掉已经绑定的父级自己就默认给选上
                    if (orgDynamicObject.getString("devlist_tag") != null) {
                        if (Long.parseLong(orgEditPluginOrgId) != orgDynamicObject.getLong("id")) {
                            if (Arrays.asList(orgDynamicObject.getString("devlist_tag").split(",")).contains(equipmentId)) {
                                checkTreeNodeList.add(node);
                                checkOrgLongIds.add(Long.parseLong(id));
                            }
                        }
                    }
                }
                // Each node carries its longnumber as node data.
                Map<String, String> data = new HashMap<>(4);
                data.put("longnumber", orgDynamicObject.getString("longnumber"));
                node.setData(data);
                nodeList.add(node);
            }
            // treeNodeCheck later reads the tree root back through TreeUtils.getCache from this
            // same page cache.
            TreeUtils.build(treeView, nodeList, this.getPageCache(), false);
        }
        //勾上有设备权限的节点
        treeView.checkNodes(checkTreeNodeList);
        refreshRightBillListViewByClickTreeNode(checkOrgLongIds);
    }

    /**
     * Shows only the given organizations that are not enterprise main organizations, ordered by
     * longnumber. The cache still receives the full id list, so filtered-out ids stay in it.
     */
    private void refreshRightBillListViewByClickTreeNode(List<Long> checkOrgLongIds) {
        // 右侧组织列表
        BillList billList = this.getControl(VIEW_BILL_LIST);
        billList.clearSelection();
        QFilter orgFilter = new QFilter("id", QCP.in, checkOrgLongIds);
        orgFilter.and("enterprisemainorg", QCP.equals, "0");
        FilterParameter fp = new FilterParameter();
        fp.setFilter(orgFilter);
        fp.setOrderBy("longnumber");
        billList.setFilterParameter(fp);
        billList.refreshData();
        //缓存选择的组织的树
        this.getPageCache().put(PAGE_CACHE_CHECK_ORG_IDS, JSON.toJSONString(checkOrgLongIds));

    }


    /**
     * 树节点的勾选监听
     *
     * @param treeNodeCheckEvent
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 组织树
        TreeView treeView = this.getControl(VIEW_TREE);
        TreeNode root = TreeUtils.getCache(this.getPageCache(), treeView.getKey());
        TreeNode currentNode = root.getTreeNode((String) treeNodeCheckEvent.getNodeId(), 20);
        // The iscontainschild field decides whether the clicked node's descendants are checked or
        // unchecked with it.
        boolean isContainsChild = (Boolean) this.getView().getModel().getValue("iscontainschild");
        List<TreeNode> allNodes = new ArrayList<>(4);
        if (isContainsChild) {
            this.findAllNodes(currentNode, allNodes);
        } else {
            allNodes.add(currentNode);
        }

        List<String> nodeIds = allNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
        // Starts from the ids the tree reports as checked, then removes or adds the affected ids.
        // Adding can repeat ids that are already present.
        List<String> checkedNodeStringIds = treeView.getTreeState().getCheckedNodeIds();
        if (!treeNodeCheckEvent.getChecked()) {
            // 取消勾选时移除当前节点（及其子节点）
            checkedNodeStringIds.removeAll(nodeIds);
            treeView.uncheckNodes(nodeIds);
        } else {
            treeView.checkNodes(allNodes);
            checkedNodeStringIds.addAll(nodeIds);
        }
        //重新加载单据 这样选中哪些 提交哪些
        refreshRightBillListViewByClickTreeNode(checkedNodeStringIds.stream().map(Long::parseLong).collect(Collectors.toList()));
    }

    /**
     * 对于存在子组织的添加子组织的id至菜单树中
     *
     * @param node     父组织 分类
     * @param allNodes 待添加的list集合
     */
    private void findAllNodes(TreeNode node, List<TreeNode> allNodes) {
        // Depth-first, parent before children: a node A with child B, which has child C, yields
        // [A, B, C].
        allNodes.add(node);
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : node.getChildren()) {
                findAllNodes(child, allNodes);
            }
        }
    }

}
