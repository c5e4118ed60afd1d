/*
 * Adapts an estate form to its estate type by changing the captions of the two address fields and
 * which fields must be filled in. propertyChanged on "estatetype" and afterCreateNewData both call
 * EstateTypeChange. That method first clears the required flag on every field any type can require
 * and then sets the captions and required fields for the chosen type. changeName and
 * changeMustInput do the work on single controls.
 */
package kd.imc.bdm.formplugin.estatelease;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EstateLeaseFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject eventObject) {
        // Registers clicks on the toolbar "tbmain"; itemClick only passes the event on to the base
        // class.
        addClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        super.itemClick(event);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once on a new record so the captions and required fields already match the default
        // estate type before the user changes anything.
        EstateTypeChange();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "estatetype":
                EstateTypeChange();
                break;
            default:
                break;
        }
    }

    private static final String[] BUILD_INFO_MUST_INPUT = {"landtaxno", "buildingname"};
    private static final String[] ESTATE_LEASE_INFO_MUST_INPUT = {"estateid", "areaunit"};
    /**
     * Union of the two required-field lists above, so that one loop can clear whatever an earlier
     * type made required.
     */
    private static final String[] cancelMustInput = new String[]{"landtaxno", "buildingname", "estateid", "areaunit"};

    public void EstateTypeChange() {

        // Clearing comes first so a switch from "buildInfo" to "estateLeaseInfo" does not leave
        // landtaxno and buildingname required.
        for (String field : cancelMustInput) {
            changeMustInput(field, Boolean.FALSE);
        }

        switch (getModel().getValue("estatetype").toString()) {
            case "buildInfo":
                changeName("simpleaddress", ResManager.loadKDString("建筑服务发生地", "EstateLeaseFormPlugin_0", "imc-bdm-formplugin", new Object[0]));
                changeName("detailaddress", ResManager.loadKDString("具体地址", "EstateLeaseFormPlugin_1", "imc-bdm-formplugin", new Object[0]));
                for (String field : BUILD_INFO_MUST_INPUT) {
                    changeMustInput(field, Boolean.TRUE);
                }
                break;
            case "estateLeaseInfo":
                changeName("simpleaddress", ResManager.loadKDString("不动产地址", "EstateLeaseFormPlugin_2", "imc-bdm-formplugin", new Object[0]));
                changeName("detailaddress", ResManager.loadKDString("不动产详细地址", "EstateLeaseFormPlugin_3", "imc-bdm-formplugin", new Object[0]));
                for (String field : ESTATE_LEASE_INFO_MUST_INPUT) {
                    changeMustInput(field, Boolean.TRUE);
                }
                break;
            // Sale info uses the same captions as lease info but makes none of the four fields
            // required.
            case "estateSaleInfo":
                changeName("simpleaddress", ResManager.loadKDString("不动产地址", "EstateLeaseFormPlugin_2", "imc-bdm-formplugin", new Object[0]));
                changeName("detailaddress", ResManager.loadKDString("不动产详细地址", "EstateLeaseFormPlugin_3", "imc-bdm-formplugin", new Object[0]));
                break;
            // Any other type keeps all four fields optional and leaves the captions as they were.
            default:
                break;
        }
    }

    public void changeName(String id, String name) {
        // The cast needs the control with this key to be a field editor; the caption is set for
        // the current locale as a LocaleString.
        FieldEdit control = (FieldEdit) getControl(id);
        control.setCaption(new LocaleString(name));
    }

    public void changeMustInput(String id, Boolean flag) {
        FieldEdit control = (FieldEdit) getControl(id);
        control.setMustInput(flag);
    }
}
