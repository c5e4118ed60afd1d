/*
 * Drives the mail setting list (entity bdm_mail): it narrows the rows each user sees, routes
 * toolbar clicks to add, view allocated enterprises, enable and disable actions, and opens the
 * add/modify page. setFilter adds a filter built from the user's enterprise permissions and from
 * the unallocated settings, meaning those with no enterprise entry. Enabling refuses the whole
 * batch when another setting already covers one of the same enterprises. Disabling asks for
 * confirmation when it would leave no enabled setting; confirmCallBack then finishes the job
 * through updateMailSetting. Closing the add/modify page with return data triggers a list refresh
 * in closedCallBack.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 邮箱设置 列表插件
 */
public class MailSettingListPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(MailSettingListPlugin.class);

    /**
     * 邮箱设置新增页面标识
     */
    private static final String BDM_MAIL_SETTING_ADD = "bdm_mail_setting_add";


    /**
     * 弹出页面的回调标识
     */
    private static final String MAIL_SETTING_ADD_CALL_BACK = "mailSettingAddCallBack";

    /**
     * 查询条件限制，有权限的企业是否有此邮件设置权限
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        LOGGER.info("查询条件限制...");
        // Long.parseLong throws NumberFormatException if the context user id is not numeric text.
        long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        // 当前用户的权限
        HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
        // Users without permission on all organizations get a whitelist filter; users with it get
        // a blacklist filter built in the else branch.
        if (!userHasPermEpInfo.hasAllOrgPerm()) {
            List<Long> containIdArray = new ArrayList<>(8);
            // 获取当时用户有未分配的数据
            QFilter filter = new QFilter("creater", "=", currentUserId).and(QFilter.isNull("items.id"));
            DynamicObjectCollection createMailColl = QueryServiceHelper.query("bdm_mail", "id", filter.toArray());
            if (!createMailColl.isEmpty()) {
                createMailColl.stream().forEach(createMail -> containIdArray.add(createMail.getLong("id")));
            }

            // 有权限的企业Id
            List<Long> epInfos = userHasPermEpInfo.getHasPermOrgs();
            // 已分配给有权限企业的、本人创建的未分配数据及系统预设方案可见
            QFilter finalFilter =
                    new QFilter("items.epinfo", "in", epInfos).or("id", "in", containIdArray).or("number", "=", "YZYXSZ01_s");
            // The three conditions are joined with OR, so a row shows if any one of them holds.
            e.getCustomQFilters().add(finalFilter);
        } else {
            // 排除他人创建的未分配企业的邮箱设置
            QFilter filter = new QFilter("creater", "!=", currentUserId).and(QFilter.isNull("items.id"));
            // For users with permission on all organizations, this finds unallocated settings
            // created by someone else, so they can be hidden.
            DynamicObjectCollection createMailColl = QueryServiceHelper.query("bdm_mail", "id", filter.toArray());
            // If no such settings exist, no filter is added at all and every row stays visible.
            if (!createMailColl.isEmpty()) {
                List<Long> notContainIdArray = createMailColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                // The OR on the preset number keeps that row visible even when its id is in the
                // excluded list.
                QFilter notFinalFilter = new QFilter("id", "not in", notContainIdArray).or("number", "=", "YZYXSZ01_s");
                e.getCustomQFilters().add(notFinalFilter);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        //隐藏 关闭按钮
        HiddenButtonHelper.hideClose(this, "baritemap1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Each button case runs its PermissionHelper check before the action. Item keys not listed
        // here fall to default and do nothing.
        switch (evt.getItemKey()) {
            case "btn_add":
                // 新增按钮权限验证
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_NEW);
                addMail(null);
                break;
            case "showallocatedenterprise":
                // 查看已分配的企业权限验证
                PermissionHelper.checkPermission(this, ImcPermItemEnum.SHOW＿ALLOCATED＿ENTERPRISE);
                showAllocatedEnterprise();
                break;
            case "btn_disable":
                // 停用按钮权限验证
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_DISABLE);
                disable();
                break;
            case "btn_enable":
                // 启用按钮权限验证
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_ENABLE);
                enable();
                break;
            default:
                break;
        }
    }


    private void enable() {
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows.isEmpty()) {
            getView().showMessage(ResManager.loadKDString("请先勾选邮箱设置", "MailSettingListPlugin_1", "imc-bdm-formplugin"));
            return;
        }
        Object[] ids = rows.getPrimaryKeyValues();
        String fields = String.join(",", "id", "items", "items.epinfo", "status");
        // Only the selected rows that are currently disabled are loaded, so rows that are already
        // enabled are skipped without notice.
        QFilter qFilter = new QFilter("id", "in", ids).and(new QFilter("status", "=", MailSettingConstant.Status.DISABLE.getValue()));
        DynamicObject[] disableMailColl = BusinessDataServiceHelper.load("bdm_mail", fields, qFilter.toArray());

        // An empty result means every selected row was already enabled.
        if (disableMailColl.length == 0) {
            getView().showMessage(ResManager.loadKDString("勾选的邮箱设置已启用", "MailSettingListPlugin_2", "imc-bdm-formplugin"));
            return;
        }
        List<Long> disableIds = new ArrayList<>(8);
        List<Long> disableEpIds = new ArrayList<>(8);

        // Collects the ids being enabled and the enterprise ids from their entries. Entries with a
        // null epinfo are dropped, and duplicates are kept.
        for (DynamicObject disableMail : disableMailColl) {
            disableIds.add(disableMail.getLong("id"));
            DynamicObjectCollection itemColl = disableMail.getDynamicObjectCollection("items");
            if (!itemColl.isEmpty()) {
                disableEpIds.addAll(itemColl.stream().filter(o -> o.getDynamicObject("epinfo") != null).map(o -> o.getDynamicObject("epinfo").getLong("id")).collect(Collectors.toList()));
            }
        }
        // 检验是否存在重复邮箱设置
        QFilter existFilter = new QFilter("id", "not in", disableIds).and("items.epinfo", "in", disableEpIds);
        // Looks for other settings of any status whose entries share one of those enterprises.
        DynamicObject[] existColl = BusinessDataServiceHelper.load("bdm_mail", "id, items, items.epinfo", existFilter.toArray());
        StringBuilder showMsgBuilder = new StringBuilder();
        // 提醒已存在的邮箱配置，请勿重复配置
        if (existColl.length != 0) {
            // The set makes each conflicting enterprise appear once in the message. For example,
            // enterprise 42 found in two other settings is listed once.
            Set<Long> epIdSet = new HashSet<>(8);
            Arrays.stream(existColl).forEach(existObj -> {
                DynamicObjectCollection itemObjColl = existObj.getDynamicObjectCollection("items");
                if (itemObjColl == null || itemObjColl.isEmpty()) {
                    return;
                }
                itemObjColl.forEach(epObj -> {
                    DynamicObject companyObj = epObj.getDynamicObject("epinfo");
                    if (companyObj == null) {
                        return;
                    }
                    if (epIdSet.contains(companyObj.getLong("id"))) {
                        return;
                    }
                    showMsgBuilder.append(String.format("【%s+%s】\n", companyObj.getString("name"), companyObj.getString("number")));
                    epIdSet.add(companyObj.getLong("id"));
                });
            });

            // Any listed conflict aborts the whole batch, so none of the selected settings is
            // enabled.
            if (showMsgBuilder.length() != 0) {
                // The format receives a newline as %1$s and the bracketed name+number list as
                // %2$s.
                getView().showMessage(String.format(ResManager.loadKDString("配置启用失败，%1$s %2$s已存在邮箱配置，不可重复设置",
                        "MailSettingListPlugin_17", "imc-bdm-formplugin"), "\n", showMsgBuilder.toString()));
                return;
            }
        }

        // Reached only when no conflict was found. All loaded disabled rows are switched to
        // enabled and saved together.
        for (DynamicObject dynamicObject : disableMailColl) {
            dynamicObject.set("status", MailSettingConstant.Status.ENABLE.getValue());
        }
        SaveServiceHelper.update(disableMailColl);

        getView().invokeOperation("refresh");
        getView().showSuccessNotification(ResManager.loadKDString("启用成功", "MailSettingListPlugin_4", "imc-bdm-formplugin"), 2000);
    }


    private void disable() {
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows.isEmpty()) {
            // Unlike enable, which uses a message box, disable reports problems with a tip
            // notification that lasts 2000 ms.
            getView().showTipNotification(ResManager.loadKDString("请先勾选邮箱设置", "MailSettingListPlugin_1", "imc-bdm-formplugin"), 2000);
            return;
        }

        Object[] ids = rows.getPrimaryKeyValues();
        // Already disabled rows are filtered out here. If nothing enabled remains, the tip below
        // is shown.
        DynamicObject[] dynamicObjects = getEnableDynamicObjects(ids);
        if (0 == dynamicObjects.length) {
            getView().showTipNotification(ResManager.loadKDString("请勾选启用的邮箱设置", "MailSettingListPlugin_5", "imc-bdm-formplugin"), 2000);
            return;
        }

        for (DynamicObject entity : dynamicObjects) {
            // The preset number is compared case-insensitively. If any enabled selected row is the
            // preset, the whole operation stops before anything is saved.
            if (StringUtils.equalsIgnoreCase(entity.getString("number"), "YZYXSZ01_s")) {
                getView().showTipNotification(String.format(ResManager.loadKDString("编号%s为系统预设方案，不可禁用", "MailSettingListPlugin_6", "imc-bdm-formplugin"), "YZYXSZ01_s"), 2000);
                return;
            }

        }

        //其他是否存在启用的邮件设置
        QFilter otherEnableMailFilter = new QFilter("id", "not in", ids).and(new QFilter("status", "=", MailSettingConstant.Status.ENABLE.getValue()));
        // Counts enabled settings outside the selection. Zero means this disable would leave no
        // enabled setting at all.
        DynamicObjectCollection otherMailSettings = QueryServiceHelper.query("bdm_mail", "id", otherEnableMailFilter.toArray());
        if (0 == otherMailSettings.size()) {
            // The callback id must match the string checked in confirmCallBack. The confirmed
            // disable happens there, not here.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_disablemailSetting");
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MailSettingListPlugin_7", "imc-bdm-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "MailSettingListPlugin_8", "imc-bdm-formplugin"));

            getView().showConfirm(ResManager.loadKDString("当前所有邮箱方案禁用后，无论是否填写收票邮箱，电子发票将不会通过邮件推送，是否确认禁用？",
                    "MailSettingListPlugin_9", "imc-bdm-formplugin"), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        } else {
            // When other enabled settings remain, the enabled rows are disabled at once without a
            // confirmation.
            Object[] enableIds = Arrays.stream(dynamicObjects).map(DynamicObject::getPkValue).toArray();
            updateMailSetting(enableIds, MailSettingConstant.Status.DISABLE.getValue());
        }
    }

    /**
     * 获取勾选的邮箱设置中已启用的DynamicObject
     */
    private DynamicObject[] getEnableDynamicObjects(Object[] ids) {

        // The field list comes from PropertieUtil for bdm_mail, so the loaded objects carry the
        // number and status this class reads and sets.
        String fields = PropertieUtil.getAllPropertiesSplitByComma("bdm_mail", false);
        // Returns an empty array when none of the given ids is enabled.
        QFilter qFilter = new QFilter("id", "in", ids).and(new QFilter("status", "=", MailSettingConstant.Status.ENABLE.getValue()));
        return BusinessDataServiceHelper.load("bdm_mail", fields, qFilter.toArray());
    }


    /**
     * 跳转到已分配的企业
     */
    private void showAllocatedEnterprise() {
        // 获取当前选中的列表行
        ListSelectedRowCollection rows = getSelectedRows();
        // 判空并且只能选一条数据
        if (rows.isEmpty()) {
            // An empty selection returns silently, without the message that enable and disable
            // show.
            return;
        }

        if (rows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行查看", "MailSettingListPlugin_10", "imc-bdm-formplugin"), 2000);
            return;
        }
        // 根据选中的列表行获取主键
        Object[] ids = rows.getPrimaryKeyValues();
        // 加载数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids[0], "bdm_mail");
        // 获取分录企业列表
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        // A setting with no entry rows has no enterprises to show.
        if (items.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("还未分配企业", "MailSettingListPlugin_11", "imc-bdm-formplugin"), 2000);
            return;
        }
        // 获取映射的企业主键
        Object[] epPks = getEpInfos(items);
        // 打开相对于的企业列表
        ViewUtil.openListPage(this, new QFilter("id", "in", epPks), "bdm_allocated_enterprise", "showallocatedenterprise", false);

    }

    /**
     * Returns the epinfo primary keys of the entries in entry order, skipping null epinfo and
     * keeping duplicates. Without permission on all organizations, only keys contained in the
     * user's permitted list are kept.
     */
    private Object[] getEpInfos(DynamicObjectCollection items) {
        ArrayList<Object> pkList = new ArrayList<>();
        // 判断用户权限
        HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
        List<Long> pkIds = new ArrayList<>(8);
        // pkIds stays an empty placeholder while allOrgPerm is true, because that branch never
        // reads it.
        boolean allOrgPerm = true;
        if (!userHasPermEpInfo.hasAllOrgPerm()) {
            pkIds = userHasPermEpInfo.getHasPermOrgs();
            allOrgPerm = false;
        }
        for (DynamicObject item : items) {
            DynamicObject epInfo = item.getDynamicObject("epinfo");
            if (null == epInfo) {
                continue;
            }
            if (allOrgPerm) {
                pkList.add(epInfo.getPkValue());
                continue;
            }
            if (pkIds.contains(epInfo.getPkValue())) {
                pkList.add(epInfo.getPkValue());
            }
        }
        return pkList.toArray(new Object[0]);
    }

    /**
     * 打开邮箱设置新增/修改页面
     */
    private void addMail(Object id) {
        // A null id means the page opens for a new record. A non-null id opens that record for
        // modification.
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("id", id);

        String tipMsg1 = ResManager.loadKDString("邮箱设置", "MailSettingListPlugin_18", "imc-bdm-formplugin");
        String tipMsg2 = ResManager.loadKDString("新增", "MailSettingListPlugin_19", "imc-bdm-formplugin");
        String tipMsg3 =  ResManager.loadKDString("修改", "MailSettingListPlugin_20", "imc-bdm-formplugin");


        // The tab key is the list page id, then the form key, then the id (empty for new). For
        // example, id 1001 gives pageId + "bdm_mail_setting_add1001", so each record gets its own
        // tab. The title is the settings label followed by the add or modify label.
        ViewUtil.openMainNewTabPage(this, getView().getPageId() + BDM_MAIL_SETTING_ADD + (null == id ? "" : id), customParams
                , BDM_MAIL_SETTING_ADD, MAIL_SETTING_ADD_CALL_BACK, tipMsg1 + (null == id ? tipMsg2:tipMsg3));
    }

    /**
     * Clicking a hyperlink in the list opens the clicked row in the add/modify page.
     * setCancel(true) cancels the default hyperlink handling.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) this.getView().getControl("billlistap");

        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

        addMail(currentSelectedRowInfo.getPrimaryKeyValue());
        args.setCancel(true);
    }

    /**
     * 弹窗关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the add/modify page's callback is handled. A null return data means the page closed
        // without a result, so no refresh happens.
        if (MAIL_SETTING_ADD_CALL_BACK.equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "MailSettingListPlugin_15", "imc-bdm-formplugin"), 1000);
                getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the Yes button proceeds. Cancel leaves every status unchanged.
        if ("btn_disablemailSetting".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The selection is read again when the dialog closes, not carried over from disable().
            // updateMailSetting then keeps only the enabled rows among it.
            ListSelectedRowCollection rows = getSelectedRows();
            Object[] ids = rows.getPrimaryKeyValues();
            updateMailSetting(ids, MailSettingConstant.Status.DISABLE.getValue());
        }
    }

    /**
     * 保存状态
     */
    private void updateMailSetting(Object[] ids, String mailSettingStatus) {
        // Reloading through getEnableDynamicObjects means ids that are no longer enabled are
        // ignored rather than rewritten.
        DynamicObject[] dynamicObjects = getEnableDynamicObjects(ids);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", mailSettingStatus);
        }

        SaveServiceHelper.update(dynamicObjects);
        getView().invokeOperation("refresh");
        getView().showMessage(ResManager.loadKDString("操作成功", "MailSettingListPlugin_16", "imc-bdm-formplugin"));
    }
}
