/*
 * Recomputes, on a pool thread, which bdm_org records list a tax device in their devlist_tag, and
 * writes those org ids into the device's relateorg_tag as a comma list. The caller returns before
 * the save and gets no result.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 税控设备与组织
 */
public class EquipmentHelper {

    /**
     * 异步刷新设备授权的组织：设备的 relateorg_tag 记下 devlist_tag 含该设备的组织
     */
    public static void asyncRefreshEuipmentRelateOrg(String devNo) {
        // The work runs on the shared batchApplyCaThreadPool, not on the calling thread.
        ThreadPoolsHelper.batchApplyCaThreadPool.execute(() -> {
            DynamicObject[] equipments = BusinessDataServiceHelper.load("bdm_tax_equipment", "id,relateorg_tag",
                    new QFilter("equipmentno", "=", devNo).toArray());
            for (DynamicObject equipment : equipments) {
                List<String> orgIds = new ArrayList<>();
                for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id,devlist_tag",
                        new QFilter("devlist_tag", "like", "%" + equipment.getPkValue() + "%").toArray())) {
                    // The like query also matches ids that merely contain this id, such as 12
                    // inside 112; wrapping both sides in commas keeps only whole entries, since
                    // ",112," does not contain ",12,".
                    if (("," + org.getString("devlist_tag") + ",").contains("," + equipment.getPkValue() + ",")) {
                        orgIds.add(org.getString("id"));
                    }
                }
                // An empty list gives an empty string, which clears any earlier relation.
                equipment.set("relateorg_tag", String.join(",", orgIds));
            }
            SaveServiceHelper.save(equipments);
        });
    }
}
