/*
 * List plugin for static QR code setting records that opens a QR code dialog from two entry points
 * and refreshes the list when either dialog closes. After the "createqrcode" operation succeeds,
 * it checks the permission and the mobile cloud URL setting. It then requires exactly one
 * successful record that has not yet generated a code, is audited and is enabled, and opens the
 * add dialog. Clicking the QR status link on a row runs similar checks and opens the preview
 * dialog. The ids matched in closedCallBack are the same strings passed as the last argument of
 * each openDialog call, so changing one side means changing the other.
 */
package kd.imc.bdm.formplugin.staticqrcode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class BdmStaticQrCodeSettingListPlugin extends AbstractListPlugin{


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Other operations fall through untouched; only this key runs the checks.
        if ("createqrcode".equals(operateKey)) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.CREATE_QRCODE);
            String baseUrl = ImcConfigUtil.getValue("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url");
            // The mobile cloud base URL is only checked for presence here, and generation stops
            // before any record is read when it is missing.
            if (StringUtils.isEmpty(baseUrl)) {
                getView().showErrorNotification(
                    ResManager.loadKDString("未初始化移动云，请前往发票云->系统管理->云应用参数配置-移动云参数配置 进行初始化","QrCodeListPlugin_0", "imc-bdm-formplugin")
                    );
                return;
            }
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A failed operation produces no message here and opens no dialog.
            if (operationResult.isSuccess()) {
                Map<String, Object> customParams = new HashMap<String, Object>(8);
                List<Object> pks = operationResult.getSuccessPkIds();
                // Only primary keys the operation reported as successful count, so selected rows
                // that failed the operation are not considered.
                if (pks == null || pks.isEmpty()) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("还未勾选相关的记录","BdmStaticQrCodeSettingFormPlugin_7", "imc-bdm-formplugin")
                    );
                    return;
                }
                // With two or more successful rows the user must narrow the selection to one,
                // because the dialog receives a single pkId.
                if (pks != null && pks.size() > 1) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("只能够勾选一条记录生成静态二维码。","BdmStaticQrCodeSettingFormPlugin_3", "imc-bdm-formplugin")
                    );
                    return;
                }
                DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle(pks.get(0),
                        "bdm_static_qrcode_setting");
                // When the record cannot be loaded, the state checks below are skipped and the
                // dialog is still opened with the key.
                if(staticQrCodeObject!=null){
                    String qrcodestatus = staticQrCodeObject.getString("qrcodestatus");
                    // A qrcodestatus of "1" marks a record whose static code already exists; the
                    // link click handler shows that code instead.
                    if("1".equals(qrcodestatus)){
                        getView().showErrorNotification(
                                ResManager.loadKDString("当前记录已生成静态二维码","BdmStaticQrCodeSettingFormPlugin_4", "imc-bdm-formplugin")
                        );
                        return;
                    }
                    String status = staticQrCodeObject.getString("status");
                    // Only status "C" passes, so any other status value, including null, blocks
                    // generation.
                    if(!"C".equals(status)){
                        getView().showErrorNotification(
                                ResManager.loadKDString("当前记录还未审核，不能生成静态二维码","BdmStaticQrCodeSettingFormPlugin_5", "imc-bdm-formplugin")
                        );
                        return;
                    }
                    String enable = staticQrCodeObject.getString("enable");
                    if(!"1".equals(enable)){
                        getView().showErrorNotification(
                                ResManager.loadKDString("当前记录未启用，不能生成静态二维码","BdmStaticQrCodeSettingFormPlugin_6", "imc-bdm-formplugin")
                        );
                        return;
                    }
                }
                customParams.put("pkId", pks.get(0));
                customParams.put("tableName", "bdm_static_qrcode_setting");
                String tipMsg = ResManager.loadKDString("生成静态二维码","BdmStaticQrCodePlugin_0", "imc-bdm-formplugin");
                ViewUtil.openDialog(this, tipMsg, customParams, "bdm_add_qrcode", "bdm_add_qrcode");
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the qrcodestatus column is handled; links on other fields keep their default
        // behaviour.
        if ("qrcodestatus".equals(args.getFieldName())){
            //取消跳转
            args.setCancel(true);
            BillList billList = this.getView().getControl("billlistap");
            // The clicked row is taken from the list control's current selection, not from the
            // click arguments.
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            Object primaryKeyValue = row.getPrimaryKeyValue();
            DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                    "bdm_static_qrcode_setting");
            HashMap<String, Object> map = new HashMap<>();
            // A missing org or enterprise reference aborts with an exception rather than a
            // notification, since both names are passed to the preview.
            DynamicObject orgObject = staticQrCodeObject.getDynamicObject("org");
            if(orgObject == null){
                throw new KDBizException(ResManager.loadKDString("组织、企业对象或税号不能为空！","BdmStaticQrCodeSettingFormPlugin_1", "imc-bdm-formplugin"));
            }
            DynamicObject epInfoObject = staticQrCodeObject.getDynamicObject("epinfo");
            if(epInfoObject == null){
                throw new KDBizException(ResManager.loadKDString("组织、企业对象或税号不能为空！","BdmStaticQrCodeSettingFormPlugin_1", "imc-bdm-formplugin"));
            }
            String status = staticQrCodeObject.getString("status");
            // Same audit and enable rules as creation, but without the "already generated" check,
            // so existing codes can be previewed.
            if(!"C".equals(status)){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前记录还未审核，不能生成静态二维码","BdmStaticQrCodeSettingFormPlugin_5", "imc-bdm-formplugin")
                );
                return;
            }
            String enable = staticQrCodeObject.getString("enable");
            if(!"1".equals(enable)){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前记录未启用，不能生成静态二维码","BdmStaticQrCodeSettingFormPlugin_6", "imc-bdm-formplugin")
                );
                return;
            }
            map.put("orgName",orgObject.getString("name"));
            map.put("epName",epInfoObject.getString("name"));
            // rowIndex is fixed at "1" because exactly one record is passed to the preview.
            map.put("rowIndex","1");
            map.put("orgNumber",orgObject.getString("number"));
            map.put("pkId",primaryKeyValue);
            ViewUtil.openDialog(this, null, map,
                    "bdm_createqrcode", "bdm_previewqrcode");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both dialogs lead to the same refresh, so the list shows any status change made inside
        // them.
        if (closedCallBackEvent.getActionId().equals("bdm_add_qrcode")) {
            getView().invokeOperation("refresh");
        }else if(closedCallBackEvent.getActionId().equals("bdm_previewqrcode")){
            getView().invokeOperation("refresh");
        }
    }
}
