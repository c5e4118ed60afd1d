/*
 * Fills form dropdowns with an organization's tax-control device numbers and, for one device type,
 * with a device's terminal numbers. It also loads equipment records by device number, tax number
 * or enterprise. Both dropdown methods build an insertion-ordered caption-to-value map and pass it
 * to ViewUtil.setDropDownViewData before setting the model value, so the options exist before the
 * selection is written. getEquipmentListByDevNo is the shared query behind the terminal dropdown
 * and the single-device lookup.
 */
package kd.imc.bdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的税控设备
 */
public class EquipmentUtil {
    /**
     * 百望服务器
     */
    private static final String BAIWANG_SERVER = "8";

    /**
     * 以组织的设备(devlist_tag 与默认设备)填充设备下拉，选中默认设备
     */
    public static void bindDevNoByOrg(AbstractFormPlugin plugin, String comboKey, Long orgId, String selected) {
        // A missing organization leaves the dropdown and its value untouched.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        if (org == null) {
            return;
        }
        // The LinkedHashMap keeps query order and collapses duplicate numbers. The default device
        // is put last, so it is appended when absent from devlist_tag and keeps its earlier
        // position when already present.
        Map<String, String> devices = new LinkedHashMap<>();
        String devList = org.getString("devlist_tag");
        if (StringUtils.isNotBlank(devList)) {
            // devlist_tag holds comma-separated equipment ids, so "101,102" becomes an "in" filter
            // on {"101","102"}. Each device number serves as both caption and value.
            for (DynamicObject device : BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno",
                    new QFilter("id", "in", devList.split(",")).toArray())) {
                devices.put(device.getString("equipmentno"), device.getString("equipmentno"));
            }
        }
        String defaultDev = org.getString("defaultdev");
        if (StringUtils.isNotBlank(defaultDev)) {
            devices.put(defaultDev, defaultDev);
        }
        ViewUtil.setDropDownViewData(plugin, comboKey, devices);
        // A non-blank selected value overrides the organization's default device. Otherwise the
        // default device is used, which may itself be blank.
        plugin.getModel().setValue(comboKey, StringUtils.isNotBlank(selected) ? selected : defaultDev);
    }

    /**
     * 百望服务器设备显示终端下拉(同一设备编号各终端的终端号)，打开时选中组织的默认终端；其他设备隐藏终端
     */
    public static void showOrgEditTerminalNo(AbstractFormPlugin plugin, String devNo, String taxNo, String terminalKey,
                                             DynamicObject org, boolean init) {
        DynamicObject[] devices = getEquipmentListByDevNo(devNo, taxNo);
        // Only the type of the first returned record decides. An empty result or any other type
        // hides the terminal field and clears its value, so a stale terminal cannot remain after a
        // device change.
        if (devices == null || devices.length == 0 || !BAIWANG_SERVER.equals(devices[0].getString("equipmenttype"))) {
            plugin.getView().setVisible(Boolean.FALSE, terminalKey);
            plugin.getModel().setValue(terminalKey, null);
            return;
        }
        Map<String, String> terminals = new LinkedHashMap<>();
        for (DynamicObject device : devices) {
            // Blank terminal numbers are skipped, and repeated numbers collapse into one option.
            if (StringUtils.isNotBlank(device.getString("terminalno"))) {
                terminals.put(device.getString("terminalno"), device.getString("terminalno"));
            }
        }
        ViewUtil.setDropDownViewData(plugin, terminalKey, terminals);
        plugin.getView().setVisible(Boolean.TRUE, terminalKey);
        // The organization's default terminal is preselected only on the initial open with an
        // organization given. In every other case the selection is cleared so the user picks
        // again.
        plugin.getModel().setValue(terminalKey, init && org != null ? org.getString("defaultterminal") : null);
    }

    /**
     * 设备编号(与税号)对应的设备
     */
    /**
     * 税号下该编号的设备，没有时为 null
     */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        // getEquipmentListByDevNo never returns null here, because a blank number yields an empty
        // array, so the length check is enough.
        DynamicObject[] devices = getEquipmentListByDevNo(devNo, taxNo);
        return devices.length == 0 ? null : devices[0];
    }

    /**
     * 组织所属企业的设备
     */
    public static DynamicObject[] getEquipmentDynamicObjectsByOrg(DynamicObject org) {
        // org must be non-null or this call throws. Only id, equipmentno and authstatus are
        // loaded, so other fields are unavailable on the results.
        long epInfoId = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "id,equipmentno,authstatus",
                new QFilter("epinfo", "=", epInfoId).toArray());
    }

    /**
     * Loads devices with the given equipment number, returning the fields the terminal dropdown
     * needs: type and terminal number.
     */
    public static DynamicObject[] getEquipmentListByDevNo(String devNo, String taxNo) {
        // A blank number returns an empty array without querying, so callers can check length
        // instead of null.
        if (StringUtils.isBlank(devNo)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("equipmentno", "=", devNo);
        // A non-blank tax number restricts results to devices of the enterprise with that number.
        // A blank one searches across all enterprises.
        if (StringUtils.isNotBlank(taxNo)) {
            filter.and("epinfo.number", "=", taxNo);
        }
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "id,equipmentno,equipmenttype,terminalno", filter.toArray());
    }
}
