/*
 * Keeps the SMS setting list (bdm_sms_setting) in sync with its audit results and submits the
 * selected settings for approval. Each time the list binds, it loads every setting whose
 * billstatus is the auditing status text and collects their signature ids (dxqmid) and content ids
 * (dxnrid). It queries both sets of audit results through SmsSettingHelper, applies them to each
 * record and saves the records in one batch. On the submit_audit button, checkSmsSettingList must
 * pass first; then each selected setting is reloaded and passed to
 * SmsSettingHelper.submitAndAudit, and the list is refreshed.
 */
package kd.imc.bdm.formplugin.customsms;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.bo.SmsSettingParamBO;
import kd.imc.bdm.common.enums.SmsBillStatusEnum;
import kd.imc.bdm.common.helper.SmsSettingHelper;

import org.apache.commons.collections.CollectionUtils;

public class SmsSettingListPlugin extends AbstractListPlugin {

    /**
     * Toolbar item key; it is registered in registerListener and matched in itemClick, so both
     * places must use this same value.
     */
    private static final String SUBMIT_AUDIT = "submit_audit";

    /**
     * Resource module passed to ResManager.loadKDString for every message this class shows.
     */
    private static final String MODULE = "imc-bdm-formplugin";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(SUBMIT_AUDIT);
    }

    @Override
    public void beforeBindData(EventObject e) {

        // The filter compares billstatus with the status text, so only records stored in the
        // auditing state are re-queried each time the list binds.
        QFilter filter = new QFilter("billstatus", "=", SmsBillStatusEnum.AUDITTING.getStatusText());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bdm_sms_setting", "id,billstatus,dxqmid,dxqm_status,dxnrid,dxnr_status,failreason", filter.toArray());
        // With no pending records, the early return skips both audit queries and the save.
        if (null == dynamicObjects || 0 == dynamicObjects.length) {
            return;
        }
        SmsSettingParamBO smsSettingParamBO = SmsSettingHelper.getSmsSettingParam();
        // Records with an empty dxqmid are skipped, so a setting without a signature id adds
        // nothing to this list; two settings sharing an id add it twice.
        List<String> dxqmIds = Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("dxqmid")))
                .map(dynamicObject -> dynamicObject.getString("dxqmid"))
                .collect(Collectors.toList());
        List<String> dxnrIds = Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("dxnrid")))
                .map(dynamicObject -> dynamicObject.getString("dxnrid"))
                .collect(Collectors.toList());
        // Signature ids are looked up with the field name sid and content ids with smscode; both
        // maps then go together to updateSmsSettingStatus.
        Map<String, JSONObject> smsSignatureMap = SmsSettingHelper.querySmsAuditResult(smsSettingParamBO, smsSettingParamBO.getSmsSignatureApproveGets(), "sid", dxqmIds);
        Map<String, JSONObject> smsModuleMap = SmsSettingHelper.querySmsAuditResult(smsSettingParamBO, smsSettingParamBO.getSmsModuleApproveGets(), "smscode", dxnrIds);
        this.updateSmsSettingListStatus(dynamicObjects, smsSignatureMap, smsModuleMap);
    }

    /**
     * 更新短信状态
     *
     * @param dynamicObjects
     * @param smsSignatureMap
     * @param smsModuleMap
     */
    private void updateSmsSettingListStatus(DynamicObject[] dynamicObjects, Map<String, JSONObject> smsSignatureMap, Map<String, JSONObject> smsModuleMap) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            SmsSettingHelper.updateSmsSettingStatus(smsSignatureMap, smsModuleMap, dynamicObject);
        }
        // One batch save after all updates; every loaded record is saved, including those whose
        // ids had no entry in either map.
        SaveServiceHelper.save(dynamicObjects);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (SUBMIT_AUDIT.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // A true result means submission must stop; checkSmsSettingList has already shown the
            // reason.
            if(this.checkSmsSettingList(selectedRows)){
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
            // The records are reloaded by primary key because submitAndAudit needs fields such as
            // formworkcontent and applyreason, which the selected list rows do not carry.
            DynamicObject[] loadSettings = BusinessDataServiceHelper.load("bdm_sms_setting", "id,formworkcontent,applyreason,billstatus,dxqmid,dxqm_status,dxnrid,dxnr_status", idFilter.toArray());
            for (DynamicObject loadSetting : loadSettings) {
                // Any failure is rethrown as KDBizException with the original message, which ends
                // the loop; settings earlier in the array have already been submitted, and no
                // success message or refresh follows.
                try {
                    SmsSettingHelper.submitAndAudit(loadSetting);
                } catch (Exception e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("提交审核异常:%s",
                            "SmsSettingListPlugin_0", MODULE, new Object[0]), e.getMessage()));
                }
            }
            this.getView().showMessage(ResManager.loadKDString("提交审批成功",
                    "SmsSettingListPlugin_1", MODULE, new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Returns true to block submission, checking in order: empty selection, any row already in the
     * audit-success status, then the helper's count limit. Example: three rows where one is audit
     * success give one message line for that row plus the closing sentence, and nothing is
     * submitted.
     */
    private boolean checkSmsSettingList(ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showMessage(ResManager.loadKDString("请先勾选短信配置",
                    "SmsSettingListPlugin_2", MODULE, new Object[0]));
            return true;
        }
        List<ListSelectedRow> collect = selectedRows.stream()
                .filter(row -> SmsBillStatusEnum.AUDIT_SUCCESS.getStatusText().equals(row.getBillStatus()))
                .collect(Collectors.toList());
        if (0 < collect.size()) {
            StringBuilder errorMsg = new StringBuilder();
            for (ListSelectedRow listSelectedRow : collect) {
                errorMsg.append(String.format(ResManager.loadKDString("单据编号:%1$s,审核状态是:%2$s%3$s",
                        "SmsSettingListPlugin_3", MODULE, new Object[0]),
                        listSelectedRow.getBillNo(),
                        SmsBillStatusEnum.getDescription(listSelectedRow.getBillStatus()),
                        System.lineSeparator()));
            }
            errorMsg.append(ResManager.loadKDString("不能继续提交审批!",
                    "SmsSettingListPlugin_5", MODULE, new Object[0]));
            this.getView().showMessage(errorMsg.toString());
            return true;
        }
        // The helper receives the row count and its result is returned unchanged.
        return SmsSettingHelper.checkSubmitAuditSize(this,selectedRows.size());
    }
}
