/*
 * Drives a tree-list of invoice service licence records: the tree's children are the
 * PermissionEnum services, each labelled with used/total licence counts, and clicking one stores
 * its number in the page cache, which setFilter then uses to narrow the list. The authorize button
 * checks the selection and remaining licences, asks for confirmation, and on Yes marks the
 * selected records authorised, saves them and starts certificate requests on a background pool.
 * Rebuilding the tree also recreates the invoice-warning record from its licence. The select
 * button, visible only for the collect service, opens an enterprise list whose selection creates
 * input permissions.
 */
package kd.imc.bdm.formplugin.invoicepermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 发票服务许可授权列表
 */
public class InvoicePermissionListPlugin extends AbstractTreeListPlugin {

    /**
     * Instance logger, used only to record the invoice-warning licence dates.
     */
    private Log LOGGER = LogFactory.getLog(InvoicePermissionListPlugin.class);

    /**
     * Page-cache key for the selected tree node id, either a service permission number or -1 for
     * the root; it carries the selection between requests.
     */
    private static final String CURRENT_NODE = "current_node";

    @Override
    public void setFilter(SetFilterEvent e) {
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        // A blank or root (-1) selection adds no service filter, so the whole list shows.
        if (StringUtils.isNotBlank(currentNode) && !"-1".equals(currentNode)) {
            // Node "2" also replaces the main-organisation filter with one matching orginfo 0, on
            // top of the servergroup filter below.
            if("2".equals(currentNode)){
                e.setMainOrgQFilter(new QFilter("orginfo", "=", 0));
            }
            QFilter qFilter = new QFilter("servergroup", "=", currentNode);
            e.getCustomQFilters().add(qFilter);

            // 树节点，增加选中效果，即使数据没有加载完成或者异常，也可以显示效果。
            getTreeListView().getTreeModel().getRoot().getChildren().stream().filter(node -> node.getId().equals(currentNode)).findFirst()
                    .ifPresent(node -> getTreeListView().getTreeView().focusNode(node));

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Authorisation takes two steps: the permission and data checks run here, and records
        // change only in confirmCallBack after the user answers Yes to this dialog, whose callback
        // id is the item key "authorize".
        if ("authorize".equals(key)) {
            //检查授权权限
            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_PERMISSION_AUTH);
            // A validation failure becomes a tip and returns early, so the confirm dialog is not
            // shown.
            try {
                //校验授权数据
                this.checkAuthData();
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
                return;
            }

            ViewUtil.openNormalConfirm(this,
                    ResManager.loadKDString("\u6388\u6743\u540e\u5c06\u65e0\u6cd5\u4fee\u6539\u7eb3\u7a0e\u4eba\u8bc6\u522b\u53f7\u4e14\u65e0\u6cd5\u64a4\u9500\uff0c \u8bf7\u786e\u4fdd\u7a0e\u53f7\u4fe1\u606f\u7684\u51c6\u786e\u6027\u3002 \u786e\u5b9a\u8981\u6388\u6743\u5417\uff1f", "InvoicePermissionListPlugin_0",
                            "imc-bdm-formplugin", new Object[0]), evt.getItemKey());

        } else if ("btn_refresh".equals(key)) {
            refreshList();
        } else if ("btn_select".equals(key)) {

            // Multi-select enterprise list; its selection comes back through closedCallBack under
            // action id selectEp.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bdm_enterprise_baseinfo", true);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectEp"));
            getView().showForm(listShowParameter);
        }
    }

    /**
     * Rebuilds the tree first, which also recreates the invoice-warning record and recounts the
     * node labels, then clears the selection and reloads the list.
     */
    private void refreshList() {
        loadTree();
        IListView view = (IListView) this.getView();
        view.clearSelection();
        view.refresh();
    }

    /**
     * Throws a KDBizException for the first rule that fails, in this order: a node is chosen, it
     * is the issue or collect service, at least one row is selected, no selected record has
     * authstate 1, all records share the first one's equipmenttype, and enough licences remain.
     */
    private void checkAuthData() {
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isBlank(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u6388\u6743\u7684\u670d\u52a1", "InvoicePermissionListPlugin_1", "imc-bdm-formplugin", new Object[0]));
        }
        if (!PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode) && !PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("\u8be5\u670d\u52a1\u6682\u4e0d\u652f\u6301\u6388\u6743", "InvoicePermissionListPlugin_2", "imc-bdm-formplugin", new Object[0]));
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        //未选择对应数据记录
        if (rows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u6388\u6743\u7684\u8bb0\u5f55!", "InvoicePermissionListPlugin_3", "imc-bdm-formplugin", new Object[0]));
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        // The first loaded record sets the reference equipment type that every other selected
        // record must match.
        String batchType = objs[0].getString("equipmenttype");
        for (final DynamicObject obj : objs) {
            //授权状态包含已授权的数据，不能再次进行授权！
            if ("1".equals(obj.get("authstate"))) {
                throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u4e2d\u7684\u6570\u636e\u6388\u6743\u72b6\u6001\u5305\u542b\u5df2\u6388\u6743\u7684\u6570\u636e\uff0c\u4e0d\u80fd\u518d\u6b21\u8fdb\u884c\u6388\u6743\uff01", "InvoicePermissionListPlugin_4", "imc-bdm-formplugin", new Object[0]));
            }
            //所选中的数据设备类型不一致，不能批量进行授权！
            if (!batchType.equals(obj.getString("equipmenttype"))) {
                throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u4e2d\u7684\u6570\u636e\u8bbe\u5907\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u6279\u91cf\u8fdb\u884c\u6388\u6743\uff01", "InvoicePermissionListPlugin_5", "imc-bdm-formplugin", new Object[0]));
            }
        }
        //授权的剩余数量检测
        checkRemainLicenseCount(currentNode, objs);
    }

    /**
     * Counts licences per distinct enterprise (epinfo), not per record. Enterprises that already
     * have an authorised record for this service count as used; selected enterprises outside that
     * set count as new, and records with enterprise id 0 are ignored. Example: total 10 with 7
     * used, and a selection covering A, A and an already used B, gives 1 new, so 10-7-1 = 2 and
     * the check passes; with 9 used and 2 new the result is -1 and it throws.
     */
    private void checkRemainLicenseCount(String currentNode, DynamicObject[] objs) {
        //选中的尚未授权的户号（去重，因为一个户号下可以有多台设备）
        Set<Long> selectEpInfo = new HashSet<>(objs.length);
        //已经使用的授权的户号个数（已经授权的户号）
        Set<Long> usedEpInfos = getLicenseUseEpInfo(currentNode);
        for (DynamicObject obj : objs) {
            long epinfoId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("epinfo"));
            if (epinfoId != 0 && !usedEpInfos.contains(epinfoId)) {
                //仅未使用的户号，才进行剩余个数的计算
                selectEpInfo.add(epinfoId);
            }
        }
        //当前产品的总授权个数
        final int total = ImcLicenseServiceHelper.getLicenseTotalNumber(currentNode);
        //已授权的数量+选中的数量
        if (total - usedEpInfos.size() - selectEpInfo.size() < 0) {
            throw new KDBizException(ResManager.loadKDString("\u5269\u4f59\u8bb8\u53ef\u6570\u91cf\u4e0d\u591f\uff0c\u8bf7\u8d2d\u4e70\u540e\u518d\u8fdb\u884c\u6388\u6743\uff01", "InvoicePermissionListPlugin_6", "imc-bdm-formplugin", new Object[0]));
        }
    }

    /**
     * The permission is checked again here as well as in itemClick. Only a Yes answer authorises,
     * after which the tree and list are rebuilt so the counts update.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("authorize".equals(callBackId)) {
            //检查授权权限
            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_PERMISSION_AUTH);
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                authorizationOpr();
                refreshList();
            }
        }
    }

    /**
     * Reloads the current selection. The distinct epinfo numbers act only as a guard: if no
     * selected record has one, a tip is shown and nothing is saved.
     */
    private void authorizationOpr() {
        //此处查询选中行
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        //此处查出数据
        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        List<String> taxnoList = new ArrayList<>(objs.length);
        for (final DynamicObject obj : objs) {
            String epinfoNumber = obj.getString("epinfo.number");
            if (epinfoNumber != null && !taxnoList.contains(epinfoNumber)) {
                taxnoList.add(epinfoNumber);
            }
        }

        if (CollectionUtils.isEmpty(taxnoList)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u4e2d\u7684\u6570\u636e\u672a\u5305\u542b\u7a0e\u53f7\u4fe1\u606f,\u65e0\u6cd5\u6388\u6743!", "InvoicePermissionListPlugin_7", "imc-bdm-formplugin", new Object[0]));
            return;
        }
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        // 仅开票服务和收票服务可以授权
        if (PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode) || PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode)) {

            //校验已申请的数量，已经到上限，则不允许继续申请
            checkRemainLicenseCount(currentNode, objs);

            // Only records not yet authorised get state 1, the current user and the current time,
            // and only those are saved; records that were already authorised are still passed to
            // the certificate request below.
            List<DynamicObject> updateList = new ArrayList<>(8);
            RequestContext request = RequestContext.get();
            for (DynamicObject obj : objs) {
                if(!"1".equals(obj.getString("authstate"))){
                    obj.set("authstate", "1");
                    obj.set("userfield", request.getUserId());
                    obj.set("authdate", new Date());
                    updateList.add(obj);
                }
            }
            //更新授权
            if(!updateList.isEmpty()){
                // The save is skipped when every selected record was already authorised.
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }

            // Certificate requests run on a shared pool after the save returns. The request
            // context is captured on the calling thread and copied into the worker so the call
            // runs under the same context, and nothing from the task is reported back to this
            // view.
            ThreadPoolsHelper.batchApplyCaThreadPool.execute(() -> {
                //初始化异步自己的request
                RequestContext.copyAndSet(request);
                CAService.batchApplyCA(new ArrayList<>(Arrays.asList(objs)));
            });

        }
    }

    /**
     * Rebuilds the tree from scratch, then clicks the cached node through the tree view (the issue
     * service when nothing is cached) and focuses it, so the button visibility and cached node are
     * set again.
     */
    private void loadTree() {
        // Hidden up front because only a click on the collect service node shows it again.
        this.getView().setVisible(Boolean.FALSE, "btn_select");
        // 初始化发票预警权限信息
        initInvoiceWarningPerm();

        // Existing nodes are removed so repeated refreshes do not stack duplicate children.
        getTreeListView().getTreeView().deleteAllNodes();

        TreeNode root = createRootNode();
        getTreeListView().getTreeModel().setRoot(root);
        getTreeListView().getTreeView().addNode(root);

        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        if (currentNode == null) {
            currentNode = PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo();
        }
        final String permission = currentNode;
        getTreeListView().getTreeView().treeNodeClick("-1",permission);
        root.getChildren().stream().filter(node -> node.getId().equals(permission)).findFirst().ifPresent(node ->
                getTreeListView().getTreeView().focusNode(node));
    }

    /**
     * Invoice-warning records are not kept across loads. Each call deletes all records of that
     * service and, only when the licence total is above zero, saves one new authorised record, so
     * the list holds one such record while licensed and none otherwise.
     */
    private void initInvoiceWarningPerm() {
        int totalNumber = ImcLicenseServiceHelper.getLicenseTotalNumber(PermissionEnum.INVOICE_WARNING_SERVICE.getPermissionNo());
        QFilter filter = new QFilter("servergroup", "=", PermissionEnum.INVOICE_WARNING_SERVICE.getPermissionNo());
        // 删除旧的发票预警权限
        DeleteServiceHelper.delete("bdm_invoice_permission", filter.toArray());
        if (totalNumber <= 0) {
            // 未开通服务，或服务已经过期
            return;
        }
        // 产品默认就可以使用
        DynamicObject invoiceWarningPerm = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_permission");
        invoiceWarningPerm.set("servergroup", PermissionEnum.INVOICE_WARNING_SERVICE.getPermissionNo());
        invoiceWarningPerm.set("authstate", "1");

        // 设置有效期
        Map<String,Date> dateRange = ImcLicenseServiceHelper.getDateRange(Long.parseLong(CacheKeyEnum.IREW_INVOICE_PERMISSION_AUTH_GROUP_ID.getDefaultValue()));
        // The validity dates come from the licence group whose id is the default value of the
        // cache-key enum; with no range the record is saved without dates.
        if (!CollectionUtils.isEmpty(dateRange)) {
            Date beginDate = dateRange.get("beginDate");
            Date endDate = dateRange.get("expireDate");
            invoiceWarningPerm.set("validstarttime",beginDate);
            invoiceWarningPerm.set("validendtime",endDate);
            LOGGER.info("\u8bb8\u53ef\u63a7\u5236\u521d\u59cb\u5316\u65e5\u671f{}",dateRange);
        }
        SaveServiceHelper.save(new DynamicObject[]{invoiceWarningPerm});
    }

    /**
     * The tree comes from the permission enum, so the controls for adding, editing, deleting and
     * searching nodes are hidden.
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        //隐藏组织的新增修改删除和搜索功能
        this.getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel", "searchap");
        //隐藏树节点控制上下级
        this.getView().setVisible(Boolean.FALSE, "iscontainlower");
    }

    /**
     * Builds the tree on first load; refreshList rebuilds it later.
     */
    @Override
    public void initializeTree(EventObject e) {
        this.loadTree();
    }

    /**
     * The root id "-1" is the value setFilter treats as no filter and the parent id that every
     * child names; node data records level 0 for the root and 1 for children.
     */
    private TreeNode createRootNode() {
        TreeNode root = new TreeNode();
        root.setId("-1");
        root.addChildren(createTreeNodeChildren());
        //根节点一直处于展开状态
        root.setIsOpened(true);
        String tipMsg = ResManager.loadKDString("\u5168\u90e8", "InvoiceTypeManageFormPlugin_1", "imc-bdm-formplugin", new Object[0]);
        root.setText(tipMsg);
        Map<String, String> data = new HashMap<>(8);
        data.put("level", "0");
        root.setData(data);
        root.setLongNumber(root.getId());
        return root;
    }

    /**
     * Creates one child per PermissionEnum constant, in declaration order, each labelled with the
     * service name followed by its used/total suffix.
     */
    private List<TreeNode> createTreeNodeChildren() {
        List<TreeNode> nodes = new ArrayList<>(4);
        for (PermissionEnum permission : PermissionEnum.values()) {
            TreeNode node = new TreeNode();
            node.setId(permission.getPermissionNo());
            Map<String, String> data = (Map) node.getData();
            if (data == null) {
                data = new HashMap<>();
            }
            data.put("level", "1");
            String name = permission.getName();
            // Each label triggers licence lookups, and for issue and collect also a load of
            // authorised records.
            String description = getPermissionUseDescription(permission);
            node.setText(name + description);
            node.setParentid("-1");
            node.setData(data);
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Any node id, including the root -1, is cached. The select button appears only for the
     * collect service, and authorize is hidden only for invoice warning.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        String nodeId = treenodeevent.getNodeId().toString();
        if (PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(nodeId)) {
            this.getView().setVisible(true, "btn_select");
        } else {
            this.getView().setVisible(false, "btn_select");
        }

        //暂时不支持发票预警的授权
        if(PermissionEnum.INVOICE_WARNING_SERVICE.getPermissionNo().equals(nodeId)){
            this.getView().setVisible(false, "authorize");
        }else{
            this.getView().setVisible(true, "authorize");
        }

        this.getPageCache().put(CURRENT_NODE, nodeId);
    }

    /**
     * Hides the lower-level toggle and the tree button panel once the list is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "iscontainlower");
        this.getView().setVisible(Boolean.FALSE, "flexpanel_treebtn");
    }

    /**
     * Builds the bracketed used/total suffix. Invoice warning shows 1/1 when licensed and 0/0
     * otherwise. Issue and collect show distinct authorised enterprises over the licence total, so
     * 3 enterprises and 10 licences give 3/10. Any other service shows 0/0.
     */
    private String getPermissionUseDescription(final PermissionEnum permission) {
        if (PermissionEnum.INVOICE_WARNING_SERVICE == permission) {
            int totalNumber = ImcLicenseServiceHelper.getLicenseTotalNumber(permission.getPermissionNo());
            if (totalNumber > 0) {
                return "\uff081/1\uff09";
            }else {
                return "\uff080/0\uff09";
            }
        } else if (permission == PermissionEnum.ISSUE_INVOICE_SERVICE || permission == PermissionEnum.COLLECT_INVOICE_SERVICE) {
            return String.format("\uff08%d/%d\uff09", getLicenseUseEpInfo(permission.getPermissionNo()).size(), ImcLicenseServiceHelper.getLicenseTotalNumber(permission.getPermissionNo()));
        } else {
            return "\uff080/0\uff09";
        }
    }

    /**
     * Loads only the epinfo field of this service's records that have authstate 1 and returns the
     * distinct non-zero enterprise ids, so several authorised devices of one enterprise count
     * once.
     */
    private Set<Long> getLicenseUseEpInfo(final String permissionType) {
        QFilter filter = new QFilter("authstate", "=", "1").and("servergroup", "=", permissionType);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_invoice_permission", "epinfo", filter.toArray());
        Set<Long> distinctCount = new HashSet<>(objs.length);
        for (final DynamicObject obj : objs) {
            long epInfoPk = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("epinfo"));
            if (epInfoPk != 0) {
                distinctCount.add(epInfoPk);
            }
        }
        return distinctCount;
    }

    /**
     * A closed or cancelled selector returns null or an empty collection and changes nothing;
     * otherwise input permissions are saved for the chosen enterprises and the tree and list are
     * rebuilt.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("selectEp".equals(actionId)) {
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectRows == null || selectRows.isEmpty()) {
                return;
            }
            InputPermissionUtils.saveInputPermissionByEp(selectRows.getPrimaryKeyValues());

            refreshList();
        }
    }
}
