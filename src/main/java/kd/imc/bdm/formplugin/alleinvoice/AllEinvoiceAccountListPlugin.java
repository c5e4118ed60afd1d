/*
 * The list page of e-invoice accounts. It limits rows to the tax numbers the user may see, and
 * drives several dialog flows from its toolbar. The upgrade flow spans two dialogs. An enterprise
 * list returns the selected ids, which are kept in the page cache. An email dialog then returns an
 * address, and that callback reads the ids back to send activation mail and mark the enterprises.
 * The update flow re-saves authorisation data and shows a count summary. Closing that summary
 * refreshes the list.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class AllEinvoiceAccountListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(AllEinvoiceAccountListPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only these two item keys get listeners here, although itemClick also branches on upgrade
        // and assign_lower_level.
        this.addItemClickListeners("importcode", "update");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Set<String> taxNoSet = OrgHelper.getUserHasPermTaxNo();
        LOGGER.info(String.format("userHasPermTaxNo:%s", JSONObject.toJSON(taxNoSet)));
        // The custom filter restricts every query of this list to rows whose taxno is in the
        // user's permitted set.
        QFilter qFilter = new QFilter("taxno", "in", taxNoSet);
        e.getCustomQFilters().add(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "importcode":
                ViewUtil.openDialog(this, null, "import_active_code", "import_active_code");
                break;
            case "update":
                LOGGER.info("updateimportcode");
                // The tip appears only when the tenant is not authorised and the list holds no
                // auth info; either condition alone lets the update proceed.
                if (!AllEleAuthHelper.isTenantAuthed() && !AllEleAuthHelper.isListExistAuthInfo()) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请先导入激活码", "AllEinvoiceAccountListPlugin_0", "imc-bdm-formplugin"));
                    return;
                }
                // Called with null rather than an entered code, unlike the import dialog; counts
                // are derived the same way, e.g. 4 total and 4 saved gives 0 not imported.
                AllEleActiveProcessDTO dto = AllEleAuthHelper.saveAuthAndEpInfo(null);
                Integer totalQueryNum = dto.getTotalQueryNum();
                Integer success = dto.getSuccessNum();
                int error = totalQueryNum - success;
                String totalDescription = String.format(ResManager.loadKDString("本次更新可导入%1$s条数据，本次导入成功%2$s条，未导入%3$s条。",
                        "AllEinvoiceAccountListPlugin_11", "imc-bdm-formplugin"), totalQueryNum, success, error);
                // OK on this summary triggers confirmCallBack, which refreshes the list.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("activeSuccess", this);
                String description = AllEleAuthHelper.getDescription();
                this.getView().showConfirm(totalDescription, description,
                        MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBacks);
                break;
            case "upgrade":
                Set<Long> needShowEpIdSet = AllEleAuthHelper.needShowEpIdSet();
                QFilter qFilter = new QFilter("id", "in", needShowEpIdSet.toArray(new Object[0]));
                String listTitle = ResManager.loadKDString("企业列表", "AllEinvoiceAccountList_0", "imc-bdm-formplugin");
                // The action id chooseEpInfo is how closedCallBack recognises the rows picked in
                // this list page.
                ViewUtil.openListPage(this, qFilter, "bdm_enterprise_bas_layout",
                        "chooseEpInfo", true, true, null, null, listTitle);
                break;
            case "assign_lower_level":
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // With nothing selected the branch does nothing; with more than one row it warns
                // and stops, so exactly one account reaches the dialog.
                if (primaryKeyValues.length > 0) {
                    if (primaryKeyValues.length > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表只能勾选一个设备进行分配组织", "AllEinvoiceAccountListPlugin_6", "imc-bdm-formplugin"));
                        return;
                    }
                    DynamicObject eInvoiceObj = BusinessDataServiceHelper.loadSingle(primaryKeyValues[0] ,"bdm_einvoice_account");
                    DynamicObject epInfoDO = eInvoiceObj.getDynamicObject("epinfo");
                    DynamicObject org = epInfoDO.getDynamicObject("org");
                    // Assignment needs the enterprise's organisation, because its id is passed to
                    // the dialog as orgId.
                    if ( org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("企业税号未关联组织", "AllEinvoiceAccountListPlugin_7", "imc-bdm-formplugin"));
                        return;
                    }
                    Map<String,Object> customParams = new HashMap<>();
                    customParams.put("equipmentid", eInvoiceObj.getPkValue());
                    customParams.put("orgId", org.getPkValue());
                    ViewUtil.openDialog(this, customParams, "bdm_issue_auth_org", "bdm_issue_auth_org");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The list refreshes on every dialog close, before the action id is examined.
        this.getView().invokeOperation("refresh");
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ("chooseEpInfo".equalsIgnoreCase(actionId) && null != returnData) {
            // 勾选企业之后弹窗填写接收激活邮件的邮箱。
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            Object[] pks = collection.getPrimaryKeyValues();
            if (pks.length > 0) {
                // The selected ids must outlive this callback; the email dialog's close arrives as
                // a separate callback, which reads them back from the page cache.
                this.getPageCache().put("eppks", JSONObject.toJSONString(pks));
                ViewUtil.openDialog(this, null, "bdm_auth_email", "bdm_auth_email");
            }
        }
        if ("bdm_auth_email".equals(actionId)) {
            // An empty or blank return means no address came back, so nothing is sent.
            if (StringUtils.isNotBlank(returnData)) {
                try {
                    String eppks = this.getPageCache().get("eppks");
                    JSONArray jsonArray = JSONObject.parseArray(eppks);
                    Object[] pkArray = jsonArray.toArray();
                    DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo", true),
                            new QFilter("id", "in", pkArray).toArray());
                    // 拿到税号。
                    ArrayList<String> taxNoList = new ArrayList<>();
                    for (DynamicObject epInfo : epInfos) {
                        // The enterprise number field is used as the tax number list for the mail
                        // request.
                        taxNoList.add(epInfo.getString("number"));
                    }
                    String email = (String) returnData;
                    try {
                        sendActiveEmail(email, taxNoList);
                    } catch (KDBizException e) {
                        String message = e.getMessage();
                        String lowerErrorMsg = String.valueOf(message).toLowerCase();
                        // A failure whose lowercased message contains both "read" and "out" still
                        // marks the enterprises as sent. Every KDBizException is rethrown to the
                        // outer catch, which shows it.
                        if (lowerErrorMsg.contains("read") && lowerErrorMsg.contains("out")) {
                            AllEleAuthHelper.markEnterpriseIsAllSendEmail(taxNoList);
                        }
                        throw e;
                    }
                    // Marking happens only after sendActiveEmail returns without throwing.
                    AllEleAuthHelper.markEnterpriseIsAllSendEmail(taxNoList);
                    String start = String.format(
                            ResManager.loadKDString("已推送激活数电开票邮件至邮箱：%s。", "AllEinvoiceAccountListPlugin_8", "imc-bdm-formplugin"),
                            email);
                    // The tip joins the sent-to sentence and the import instruction with the
                    // platform line separator, e.g. the sent line, a newline, then the
                    // instruction.
                    String tip = String.format(ResManager.loadKDString("%1$s%2$s请将邮件中的激活码导入本页面。",
                            "AllEinvoiceAccountListPlugin_13", "imc-bdm-formplugin"),
                            start, System.lineSeparator());
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("tip", tip);
                    // 打开一个弹窗，提示请将邮件内容中的激活码完整复制，并导入单据。
                    ViewUtil.openDialog(this, params, "bdm_tips", null);
                } catch (Exception e) {
                    LOGGER.error("bdm_auth_email" + e.getMessage(), e);
                    this.getView().showErrorNotification(e.getMessage());
                }
            }
        }
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("activeSuccess".equals(callBackId)) {
            // Only the activeSuccess summary from the update branch triggers a refresh; other
            // message boxes are ignored here.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Turns a non-success response into a KDBizException. When the service gives no message, a
     * default text is used, so the caller always gets a readable error.
     */
    private void sendActiveEmail(String activeEmail, List<String> taxNoList) {
        MsgResponse response = AllEleAuthHelper.sendAuthEmail(activeEmail, taxNoList);
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            String errorMsg = response.getErrorMsg();
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = ResManager.loadKDString("发送激活邮件失败", "AllEinvoiceAccountListPlugin_10",
                        "imc-bdm-formplugin");
            }
            throw new KDBizException(errorMsg);
        }
    }

}
