/*
 * Device list plugin: before each data bind it asks AddEquipmentControl to refresh activation
 * state, and the active button activates every selected device, then refreshes the list.
 */
package kd.imc.bdm.formplugin.equipment;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.formplugin.equipment.control.AddEquipmentControl;
import kd.imc.bdm.formplugin.equipment.control.EquipmentListControl;

/**
 * 税控设备列表插件
 */
public class EquipmentListPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        // 刷新待联云激活设备的激活状态
        new AddEquipmentControl().getLYIsActive();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("active".equals(evt.getItemKey())) {
            // With no selection only a tip is shown and nothing is activated.
            if (getSelectedRows().isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要激活的设备", "EquipmentListPlugin_0", "imc-bdm-formplugin"));
                return;
            }
            for (ListSelectedRow row : getSelectedRows()) {
                // Each row is loaded as a full bdm_tax_equipment object by primary key and
                // activated one by one with a fresh EquipmentListControl.
                DynamicObject equipment = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bdm_tax_equipment");
                new EquipmentListControl().activeEquipment(equipment);
            }
            // Refresh runs once after the loop so the list shows the new states.
            getView().invokeOperation("refresh");
        }
    }
}
