/*
 * Runs the verification as a server-side operation over a batch of customs declaration records.
 * onPreparePropertys requests the record fields. beginOperationTransaction then calls the form
 * plugin's verifyInfo for each record and applies the same code and tax number checks. It writes
 * the validation flag, records a per-record error for each failure, and finally saves every record
 * in the batch, failed ones included.
 */
package kd.imc.bdm.formplugin.customsdeclaration;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.customsdeclarationconstant.CustomsDeclarationConstant;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 海关报关单验证操作
 */
public class CustomsDeclarationVerifyOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the field keys PropertieUtil provides for bdm_customs_declaration, so the
        // operation's entities carry the fields read in beginOperationTransaction.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("bdm_customs_declaration", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The host is derived from the tax number through CustomsDeclarationConstant; the
            // record's environment field used on the form is not passed in here.
            String url = CustomsDeclarationConstant.getURL(dataEntity.getString("taxnumber"));
            String result = CustomsDeclarationFormPlugin.verifyInfo(dataEntity.getString("appkey"),
                    dataEntity.getString("secretkey"), dataEntity.getString("isvpublickey"),
                    dataEntity.getString("taxnumber"), url);
            // Each error names the record by its number through the %s placeholder, so a failing
            // record can be told apart within a batch.
            String title = ResManager.loadKDString("发票云", "CustomsDeclarationOp_3", "imc-bdm-formplugin", new Object[0]);
            if (StringUtils.isNotBlank(result)) {
                JSONObject jsonObject = CustomsDeclarationFormPlugin.getJsonData(result);
                if ("1000".equals(jsonObject.get("code").toString())) {
                    JSONObject msg = CustomsDeclarationFormPlugin.getData(jsonObject);
                    // Same rule as on the form: code "1000" with a matching nsrsbh gives "2", and
                    // anything else gives "1" plus an error entry.
                    if (msg.get("nsrsbh").equals(dataEntity.getString("taxnumber"))) {
                        dataEntity.set("validation", "2");
                    } else {
                        dataEntity.set("validation", "1");
                        String errorMsg = ResManager.loadKDString("%s：验证失败，税号不匹配", "CustomsDeclarationOp_0", "imc-bdm-formplugin", new Object[0]);
                        operationResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getPkValue(),
                                0, 0, ErrorType.FAIL.getCode(), title,
                                String.format(errorMsg, dataEntity.getString("number")), ErrorLevel.Error));
                    }
                } else {
                    dataEntity.set("validation", "1");
                    String errorMsg = ResManager.loadKDString("%s：验证失败", "CustomsDeclarationOp_1", "imc-bdm-formplugin", new Object[0]);
                    operationResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getPkValue(),
                            0, 0, ErrorType.FAIL.getCode(), title,
                            String.format(errorMsg, dataEntity.getString("number")), ErrorLevel.Error));
                }
            } else {
                dataEntity.set("validation", "1");
                String errorMsg = ResManager.loadKDString("%s：验证失败，接口返回为空", "CustomsDeclarationOp_2", "imc-bdm-formplugin", new Object[0]);
                operationResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getPkValue(),
                        0, 0, ErrorType.FAIL.getCode(), title,
                        String.format(errorMsg, dataEntity.getString("number")), ErrorLevel.Error));
            }
        }
        // Saving happens once after the loop, so all flags, including "1" on failures, are
        // persisted even though errors were reported. An exception thrown by verifyInfo for one
        // record stops the loop before this save is reached.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
