/*
 * Marks a device as activated and registers it with its organization. Its authstatus becomes "2"
 * for types accepted by EquipmentType.isLyServer and "1" otherwise, the device is saved, and its
 * id is appended to the organization's comma-separated devlist_tag.
 */
package kd.imc.bdm.formplugin.equipment.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.TaxUtils;

public class EquipmentListControl {

    /**
     * 设备物理激活，如果是联络云服务器则激活状态为2，普通设备直接为1
     */
    public void activeEquipment(DynamicObject equipmentDO) {
        if (EquipmentType.isLyServer(equipmentDO.getString("equipmenttype"))) {
            equipmentDO.set("authstatus", "2");
        } else {
            equipmentDO.set("authstatus", "1");
        }
        ImcSaveServiceHelper.save(equipmentDO);
        DynamicObject orgInfo = TaxUtils.getOrgDynamicObjectByTaxNo(equipmentDO.getString("epinfo.number"));
        String devListTag = (String)orgInfo.get("devlist_tag");
        Long devId = equipmentDO.getLong("id");
        // An empty tag starts the list with the id alone; otherwise the id is appended, so "101"
        // becomes "101,205" for id 205.
        if (StringUtils.isEmpty(devListTag)) {
            devListTag = String.valueOf(devId);
        }else {
            devListTag = devListTag + "," + devId;
        }
        orgInfo.set("devlist_tag",devListTag);
        String defaultDev= (String)orgInfo.get("defaultdev");
        // The device's equipmentno becomes defaultdev only while that field is blank.
        if (StringUtils.isBlank(defaultDev)){
            orgInfo.set("defaultdev",equipmentDO.getString("equipmentno"));
        }

        SaveServiceHelper.update(orgInfo);
    }
}
