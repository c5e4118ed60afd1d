/*
 * Form plugin for tax-control devices that hands equipment-type changes and the syncdevlimit
 * toolbar button to one AddEquipmentControl kept per plugin instance, passing the plugin itself so
 * the control can work on the model and view.
 */
package kd.imc.bdm.formplugin.equipment;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.formplugin.equipment.control.AddEquipmentControl;

/**
 * 税控设备表单插件
 */
public class AddEquipmentPlugin extends AbstractFormPlugin {

    private final AddEquipmentControl control = new AddEquipmentControl();

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("equipmenttype".equals(e.getProperty().getName())) {
            control.changeEquipmentType(e, this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("syncdevlimit".equals(evt.getItemKey())) {
            // Type and device number are read from the model at click time, so values edited but
            // not yet saved are used.
            control.syncDevLimit((String) getModel().getValue("equipmenttype"), (String) getModel().getValue("equipmentno"), this);
        }
    }
}
