/*
 * Drives the edit form of a single SMS setting, switching between view and edit mode and
 * submitting it for approval. Before binding, it points the filter grid at the sim_vatinvoice
 * entity, refreshes a saved record's signature and content audit status (saving the record at
 * once), then sets the buttons and form status. The filtertag field is shared between save, which
 * writes the grid's condition to it as JSON, and afterBindData, which reads it back into the grid.
 * Saving runs under a per-organisation distributed lock and checks content, name with priority,
 * and bill number for duplicates before the save operation is invoked. Submitting calls
 * SmsSettingHelper.submitAndAudit and then rereads the stored billstatus to decide whether the
 * edit and submit buttons stay visible.
 */
package kd.imc.bdm.formplugin.customsms;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.bo.SmsSettingParamBO;
import kd.imc.bdm.common.constant.SmsSettingConstant;
import kd.imc.bdm.common.enums.SmsBillStatusEnum;
import kd.imc.bdm.common.helper.SmsSettingHelper;

/**
 * 短信设置表单
 */
public class SmsSettingPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(SmsSettingPlugin.class);

    /**
     * Toolbar whose clicks reach itemClick as bar_save, bar_edit or submit_audit.
     */
    private static final String TBMAIN = "tbmain";

    private static final String MODULE = "imc-bdm-formplugin";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TBMAIN);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 设置过滤控件对应的实体
        FilterGrid filterGrid = (FilterGrid) getView().getControl("filtercontrol");
        // The entity is set before binding, so the condition restored in afterBindData is read
        // against this entity's fields.
        filterGrid.setEntityNumber("sim_vatinvoice");
        // Runs before setVisible, so setVisible reads billstatus only after the helper has been
        // given the chance to update it.
        this.updateSignatureAndModuleStatus();
        this.setVisible();
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = (FilterGrid) getView().getControl("filtercontrol");
        // 获取条件
        FilterCondition filterCondition = null;
        // filtertag holds the JSON written by save; when it is blank, the grid keeps its default
        // condition.
        String filterTag = getModel().getDataEntity().getString("filtertag");
        if (StringUtils.isNotBlank(filterTag)) {
            // 将json转结构化条件
            filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        }
        // 如果条件不为空，设置条件
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                // The buttons switch to view mode only if the save succeeded; on failure the form
                // stays in edit mode with bar_save visible.
                if (this.save()) {
                    getView().setVisible(Boolean.FALSE, "bar_save");
                    getView().setVisible(Boolean.TRUE, "bar_edit");
                    getView().setVisible(Boolean.TRUE, "submit_audit");
                    getView().setStatus(OperationStatus.VIEW);
                }
                break;
            case "submit_audit":
                this.submitAudit();
                break;
            // Entering edit mode hides submit_audit, so a record with unsaved changes cannot be
            // submitted from this form.
            case "bar_edit":
                getView().setVisible(Boolean.TRUE, "bar_save");
                getView().setVisible(Boolean.FALSE, "bar_edit");
                getView().setVisible(Boolean.FALSE, "submit_audit");
                getView().setStatus(OperationStatus.EDIT);
                break;
            default:
                break;
        }
    }

    /**
     * 修改控件显示状态
     */
    private void setVisible() {
        long id = getModel().getDataEntity().getLong("id");
        // An id of 0 marks a record that has never been saved: it opens in edit mode with no edit
        // or submit button.
        if (0 != id) {
            getView().setVisible(Boolean.FALSE, "bar_save");
            getView().setStatus(OperationStatus.VIEW);
            String billStatus = getModel().getDataEntity().getString("billstatus");
            // A saved record opens read-only; edit and submit stay visible only while billstatus
            // is in BILL_STATUS_CAN_SUBMIT.
            if (!SmsSettingConstant.BILL_STATUS_CAN_SUBMIT.contains(billStatus)) {
                getView().setVisible(Boolean.FALSE, "bar_edit");
                getView().setVisible(Boolean.FALSE, "submit_audit");
            }
        } else {
            getView().setVisible(Boolean.FALSE, "bar_edit");
            getView().setVisible(Boolean.FALSE, "submit_audit");
            getView().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * 查询签名和内容的审批结果，并更新短信设置表字段
     */
    private void updateSignatureAndModuleStatus() {
        Long id = getModel().getDataEntity().getLong("id");
        // An unsaved record has no signature or content ids to look up, so no audit query runs.
        if (Long.valueOf(0).equals(id)) {
            return;
        }
        SmsSettingParamBO smsSettingParamBO = SmsSettingHelper.getSmsSettingParam();
        DynamicObject dataEntity = getModel().getDataEntity();
        Map<String, JSONObject> signatureMap = SmsSettingHelper.getAuditResult(dataEntity, smsSettingParamBO, "dxqmid", smsSettingParamBO.getSmsSignatureApproveGets(), "sid");
        Map<String, JSONObject> moduleMap = SmsSettingHelper.getAuditResult(dataEntity, smsSettingParamBO, "dxnrid", smsSettingParamBO.getSmsModuleApproveGets(), "smscode");
        SmsSettingHelper.updateSmsSettingStatus(signatureMap, moduleMap, dataEntity);
        // The refreshed status is written as soon as the form opens, even if the user never
        // presses save.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    /**
     * Returns true only when the platform save operation reports success. The lock key holds the
     * organisation id, so saves within one organisation run one at a time across the
     * check-then-save sequence, and each waits up to 10000 ms for the lock. The checks
     * short-circuit in order (content, name with priority, bill number), and only the first
     * failing one shows its tip. Returning from inside the try still releases the lock through
     * close.
     */
    private boolean save() {
        boolean success = false;
        String lockKey = "smsSetting-" + RequestContext.get().getOrgId();
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(10000)) {
                if (this.checkFormworkContent() || this.checkNameAndPriority() || this.checkBillNo()) {
                    return false;
                }
                FilterGrid filterGrid = (FilterGrid) getView().getControl("filtercontrol");
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                // The grid's current condition is stored before the save operation, so it is
                // persisted with the record and restored by afterBindData on the next open.
                getModel().setValue("filtertag", SerializationUtils.toJsonString(filterCondition));
                OperationResult operationResult = getView().invokeOperation("save");
                success = operationResult.isSuccess();
            } else {
                // A timed-out lock is reported through the KDBizException handler below as a tip
                // message, not as an error.
                throw new KDBizException(ResManager.loadKDString("保存失败，请稍后再试",
                        "SmsSettingPlugin_0", MODULE, new Object[0]));
            }
        } catch (KDBizException e) {
            // Validation and lock messages appear as a tip for 3000 ms; any other exception is
            // logged and shown as an error notification.
            getView().showTipNotification(e.getMessage(), 3000);
        } catch (Exception e) {
            LOGGER.error("smsSettingSaveError:" + e.getMessage(), e);
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("保存短信设置失败，%s",
                            "SmsSettingPlugin_1", MODULE, new Object[0]), e.getMessage()));
        }
        return success;
    }

    /**
     * A duplicate is found if more than one row has this bill number, or exactly one row whose id
     * differs from this record. Example: editing id 5 with only id 5 returned passes; a new record
     * (id 0) matching one existing row fails.
     */
    private boolean checkBillNo() {
        QFilter filter = new QFilter("billno", "=", getModel().getDataEntity().getString("billno"));
        DynamicObjectCollection smsSettingList = QueryServiceHelper.query("bdm_sms_setting", "id", new QFilter[]{filter});
        if (smsSettingList.size() > 1 || (smsSettingList.size() == 1 && !smsSettingList.get(0).get("id").equals(getModel().getDataEntity().get("id")))) {
            getView().showTipNotification(ResManager.loadKDString("存在相同的\"编号\"，请勿提交",
                    "SmsSettingPlugin_2", MODULE, new Object[0]), Integer.valueOf(2000));
            return true;
        }
        return false;
    }

    /**
     * The same duplicate rule as checkBillNo, applied to the name and priority pair together.
     */
    private boolean checkNameAndPriority() {
        QFilter filter = new QFilter("name", "=", getModel().getDataEntity().getString("name"));
        filter.and(new QFilter("priority", "=", getModel().getDataEntity().getString("priority")));
        DynamicObjectCollection smsSettingList = QueryServiceHelper.query("bdm_sms_setting", "id", new QFilter[]{filter});
        if (smsSettingList.size() > 1 || (smsSettingList.size() == 1 && !smsSettingList.get(0).get("id").equals(getModel().getDataEntity().get("id")))) {
            getView().showTipNotification(ResManager.loadKDString("存在相同的\"方案名称\"和\"优先级\"，请勿提交",
                    "SmsSettingPlugin_3", MODULE, new Object[0]), Integer.valueOf(2000));
            return true;
        }
        return false;
    }

    private boolean checkFormworkContent() {
        String formworkContent = getModel().getDataEntity().getString("formworkcontent");
        // Empty content is rejected before the duplicate query, which would otherwise search for
        // matching empty content.
        if (StringUtils.isEmpty(formworkContent)) {
            getView().showTipNotification(ResManager.loadKDString("请填写\"模板内容\"",
                    "SmsSettingPlugin_4", MODULE, new Object[0]), Integer.valueOf(2000));
            return true;
        }
        QFilter filter = new QFilter("formworkcontent", "=", getModel().getDataEntity().getString("formworkcontent"));
        DynamicObjectCollection smsSettingList = QueryServiceHelper.query("bdm_sms_setting", "id", new QFilter[]{filter});
        if (smsSettingList.size() > 1 || (smsSettingList.size() == 1 && !smsSettingList.get(0).get("id").equals(getModel().getDataEntity().get("id")))) {
            getView().showTipNotification(ResManager.loadKDString("已存在相同的\"模板内容\"，请勿提交",
                    "SmsSettingPlugin_5", MODULE, new Object[0]), Integer.valueOf(2000));
            return true;
        }
        return false;
    }

    private void submitAudit() {
        // Uses the same count check as the list plugin, here for a single record.
        if (SmsSettingHelper.checkSubmitAuditSize(this, 1)) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        String billStatus = dataEntity.getString("billstatus");
        // Submission goes ahead only when SmsBillStatusEnum.submitAudit accepts the current
        // status; otherwise the click does nothing and shows no message.
        if (SmsBillStatusEnum.submitAudit(billStatus)) {
            try {
                SmsSettingHelper.submitAndAudit(dataEntity);
                getView().showMessage(ResManager.loadKDString("提交审批成功",
                        "SmsSettingPlugin_6", MODULE, new Object[0]));
            } catch (Exception e) {
                // The wrapped exception reaches the caller only after the finally block has reset
                // the buttons.
                throw new KDBizException(String.format(ResManager.loadKDString("提交审核异常:%s",
                        "SmsSettingPlugin_7", MODULE, new Object[0]), e.getMessage()));
            } finally {
                // The finally block always rereads billstatus from the database, whether
                // submission succeeded or failed, and hides edit and submit only when that status
                // is in BILL_STATUS_CANNOT_SUBMIT. A null status leaves both visible.
                boolean visible = true;
                QFilter idFilter = new QFilter("id", "=", dataEntity.getLong("id"));
                DynamicObject object = BusinessDataServiceHelper.loadSingle("bdm_sms_setting", "id,billstatus", idFilter.toArray());
                billStatus = object.getString("billstatus");
                if (null != billStatus && SmsSettingConstant.BILL_STATUS_CANNOT_SUBMIT.contains(billStatus)) {
                    visible = false;
                }
                getView().setVisible(visible, "bar_edit");
                getView().setVisible(visible, "submit_audit");
            }
        }
    }
}
