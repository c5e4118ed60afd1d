/*
 * Backs an equipment form plugin by filling the cabinet drop-down and quota fields of the form
 * model from remote responses, and by refreshing stored authorization status in bulk. syncDevLimit
 * routes by equipment type to componentSync or synLyServerQuota. Both set quota fields and append
 * comma-terminated invoice type codes to a shared StringBuilder, which syncDevLimit trims and
 * writes to invoicetypes. changeEquipmentType reacts to a type change by generating or clearing
 * the equipment number and loading cabinets through getCabinetListFromISMC. Unsuccessful responses
 * in the sync and type-change paths are reported as tip notifications on the plugin's view, while
 * getLYIsActive just skips the update.
 */
package kd.imc.bdm.formplugin.equipment.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;

public class AddEquipmentControl {

    /**
     * 获取托管机柜列表，key为机柜名称，value为机柜id
     */
    public HashMap<String, String> getCabinetListFromISMC(String type) {
        // The request body carries only the type; changeEquipmentType passes "0" for types
        // accepted by EquipmentType.isLyServer and "1" for type "8".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type",type);
        MsgResponse msgResponse;
        // In unit-test mode the response is built locally with a single cabinet, so no request is
        // sent.
        if (UnitTestHelper.isUnitTest()) {
            msgResponse = MsgResponse.valueOfSuccess("[{\"name\": \"ssss\", \"id\": \"1232434\"}]");
        } else {
            msgResponse = RequestUtils.doRequest(UUID.next(), "TrusteeServerInfo", jsonObject);
        }

        // The error code is compared ignoring case; any other code yields an empty map, which
        // changeEquipmentType treats the same as having no cabinets.
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            String respData = msgResponse.getRespData();
            JSONArray jsonArray = JSON.parseArray(respData);
            HashMap<String, String> cabinetMap = new HashMap<>();
            // Each element is cast to JSONObject; because the map is keyed by name, a duplicate
            // name makes the later id replace the earlier one.
            for (Object o1 : jsonArray) {
                JSONObject object = (JSONObject) o1;
                cabinetMap.put(object.getString("name"),object.getString("id"));
            }

            return cabinetMap;
        }

       return new HashMap<>();
    }

    /**
     * 刷新授权状态为2的设备的联络云激活状态
     */
    public void getLYIsActive(){
        // Only rows whose authstatus is "2" are refreshed; when none are found no request is sent.
        QFilter qFilter = new QFilter("authstatus", "=", "2");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno, authstatus", qFilter.toArray());
        if (objects.length < 1) {
            return;
        }
        // The loaded rows become the request body after DynamicObjectUtil.dynamicObjects2ListMap
        // converts them.
        MsgResponse msgResponse = RequestUtils.doRequest(UUID.next(), "GetLyActive",
                DynamicObjectUtil.dynamicObjects2ListMap(objects,true));

        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            String respData = msgResponse.getRespData();
            JSONArray jsonArray = JSON.parseArray(respData);
            // Each response item is matched against every loaded row by devno equal to
            // equipmentno, and a matching row takes the returned status; rows absent from the
            // response keep "2".
            for (Object o : jsonArray) {
                JSONObject object = (JSONObject) o;
                for (DynamicObject dynamicObject : objects) {
                    if (object.getString("devno").equals(dynamicObject.getString("equipmentno"))){
                            dynamicObject.set("authstatus",object.getString("status"));
                    }
                }
            }

           // All loaded rows are written back, changed or not, but only when the response
           // succeeded.
           ImcSaveServiceHelper.update(objects);
        }
    }

    /**
     * Fills the quota fields for device devNo and sets invoicetypes from the codes that the chosen
     * sync path collected.
     */
    public void syncDevLimit(String equipmentType, String devNo, AbstractFormPlugin plugin) {
        StringBuilder invoiceTypes = new StringBuilder();
        // Types "0", "1" and "2" use the component quota query; other types go to the isLyServer
        // path or get a notice that their sync is not supported.
        if ("0".equals(equipmentType) || "1".equals(equipmentType) || "2".equals(equipmentType)) {
            this.componentSync(equipmentType, devNo, invoiceTypes, plugin);
        }else if (EquipmentType.isLyServer(equipmentType)) {
            this.synLyServerQuota(devNo, invoiceTypes, plugin);
        }else {
            plugin.getView().showTipNotification(ResManager.loadKDString("暂不支持该类型设备同步限额", "AddEquipmentControl_0", "imc-bdm-formplugin"));
        }
        // Each code is appended with a trailing comma, so the last character is dropped:
        // "004,007," becomes "004,007". With no codes, invoicetypes keeps its current value.
        if (invoiceTypes.length() > 0) {
            plugin.getView().getModel().setValue("invoicetypes", invoiceTypes.substring(0, invoiceTypes.length() - 1));
        }
    }

    /**
     * Reads quotas for devNo from SynchronizationQuotaHelper.synEntityUKeyQuota and maps each
     * quota key present under sjd to an invoice type code.
     */
    public void componentSync(String equipmentType, String devNo, StringBuilder invoiceTypes, AbstractFormPlugin plugin) {
        try {
            JSONObject resp = SynchronizationQuotaHelper.synEntityUKeyQuota(devNo);
            // Success is the string "0" under errcode; anything else shows the device type's
            // display name and the response description for 2000 ms.
            if ("0".equals(resp.get("errcode"))) {
                JSONObject sjd = resp.getJSONObject("sjd");
                if (sjd.containsKey("zyfpkpxe")) {
                    invoiceTypes.append("004,");
                }
                if (sjd.containsKey("ptfpkpxe")) {
                    invoiceTypes.append("007,");
                }
                if (sjd.containsKey("djdpfpkpxe")) {
                    invoiceTypes.append("026,");
                }
                if (sjd.containsKey("djdpzyfpkpxe")) {
                    invoiceTypes.append("028,");
                }

                // Quota fields are set whether or not their key was present, so a missing key
                // writes null; the two quota fields this path never reads are cleared to an empty
                // string.
                plugin.getView().getModel().setValue("paperzticketquota", sjd.get("zyfpkpxe"));
                plugin.getView().getModel().setValue("paperpticketquota", sjd.get("ptfpkpxe"));
                plugin.getView().getModel().setValue("electzticketquota", sjd.get("djdpzyfpkpxe"));
                plugin.getView().getModel().setValue("electpticketquota", sjd.get("djdpfpkpxe"));
                plugin.getView().getModel().setValue("ticketquota", "");
                plugin.getView().getModel().setValue("motorticketquota", "");
            } else {
                // The equipment type combo's item for equipmentType supplies the display text in
                // the message.
                ComboEdit com = (ComboEdit) plugin.getControl("equipmenttype");
                ComboProp prop = (ComboProp) com.getProperty();
                plugin.getView().showTipNotification(
                        String.format(ResManager.loadKDString("请检查%1$s%2$s", "AddEquipmentControl_4", "imc-bdm-formplugin"),
                                prop.getItemByName(equipmentType), resp.get("description")), 2000);
            }
        } catch (MsgException msg) {
            // A MsgException is shown as a notice instead of propagating to the caller.
            plugin.getView().showTipNotification(msg.getErrorMsg());
        }
    }

    /**
     * Reads per-invoice-type limits for devNo and sets the quota field of each returned type;
     * unlike componentSync, fields for types absent from the response keep their values.
     */
    public void synLyServerQuota(String devNo, StringBuilder invoiceTypes, AbstractFormPlugin plugin) {
        MsgResponse resp = SynchronizationQuotaHelper.synLyServerQuota(devNo);
        if (ErrorType.SUCCESS.getCode().equals(resp.getErrorCode())) {
            String json = resp.getRespData();
            if (StringUtils.isNotEmpty(json)) {
                // The response is a JSON array of objects holding invoiceType and limit, each read
                // as a raw Map.
                List<Map> list = JSON.parseArray(json, Map.class);
                for (Map map : list) {
                    String num = map.get("limit") + "";
                    // The invoiceType is turned into a string before matching; codes not listed
                    // here are skipped and add nothing to invoiceTypes.
                    switch (map.get("invoiceType") + "") {
                        case "004":
                            invoiceTypes.append("004,");
                            plugin.getView().getModel().setValue("paperzticketquota", num);
                            break;
                        case "007":
                            invoiceTypes.append("007,");
                            plugin.getView().getModel().setValue("paperpticketquota", num);
                            break;
                        case "028":
                            invoiceTypes.append("028,");
                            plugin.getView().getModel().setValue("electzticketquota", num);
                            break;
                        case "026":
                            invoiceTypes.append("026,");
                            plugin.getView().getModel().setValue("electpticketquota", num);
                            break;
                        case "025":
                            invoiceTypes.append("025,");
                            plugin.getView().getModel().setValue("ticketquota", num);
                            break;
                        case "005":
                            invoiceTypes.append("005,");
                            plugin.getView().getModel().setValue("motorticketquota", num);
                            break;
                    }
                }
            } else {
                // A successful but empty response is still reported as a failure, shown for 2000
                // ms.
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("同步限额失败：联云同步限额返回空", "AddEquipmentControl_2", "imc-bdm-formplugin"), 2000
                );
            }
        } else {
            plugin.getView().showTipNotification(resp.getErrorMsg(), 2000);
        }
    }

    /**
     * Only the first entry of the change set is read.
     */
    public void changeEquipmentType(PropertyChangedArgs e, AbstractFormPlugin plugin) {
        // Switching to type "3" fills equipmentno with a generated 10-character value, and leaving
        // type "3" clears it, so that value does not carry over to another type.
        if ("3".equals(e.getChangeSet()[0].getNewValue())) {
            plugin.getView().getModel().setValue("equipmentno", RandomString.nextString(10, true, true));
        }
        if ("3".equals(e.getChangeSet()[0].getOldValue())) {
            plugin.getView().getModel().setValue("equipmentno", "");
        }
        // Types accepted by isLyServer request cabinets with type "0", and type "8" requests them
        // with type "1"; the cabinet field is shown in both cases and hidden for every other type.
        if (EquipmentType.isLyServer((String) e.getChangeSet()[0].getNewValue())) {
            plugin.getView().setVisible(Boolean.TRUE, "cabinet");
            HashMap<String, String> map = getCabinetListFromISMC("0");
            if (map.isEmpty()) {
                plugin.getView().showTipNotification(ResManager.loadKDString("托管机柜列表为空，请先到税控系统云添加机柜信息","AddEquipmentControl_3","imc-bdm-formplugin"));
            } else {
                // The map's names and ids feed the cabinet drop-down via
                // ViewUtil.setDropDownViewData.
                ViewUtil.setDropDownViewData(plugin, "cabinet", map);
            }
        } else if ("8".equals(e.getChangeSet()[0].getNewValue())) {
            plugin.getView().setVisible(Boolean.TRUE, "cabinet");
            HashMap<String, String> map = getCabinetListFromISMC("1");
            if (map.isEmpty()) {
                plugin.getView().showTipNotification(ResManager.loadKDString("托管机柜列表为空，请先到税控系统云添加机柜信息","AddEquipmentControl_3","imc-bdm-formplugin"));
            } else {
                ViewUtil.setDropDownViewData(plugin, "cabinet", map);
            }
        } else {
            plugin.getView().setVisible(Boolean.FALSE, "cabinet");
        }
    }
}
