/*
 * Sets the creating organization to the current request's organization on new and copied records.
 * After binding it locks number, name, description, parent and the save button for system-preset
 * groups.
 */
package kd.imc.bdm.formplugin.goodsinfogroup;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 商品分组编辑
 */
public class GoodsInfoGroupEditPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {

        getModel().setValue("createorg", RequestContext.get().getOrgId());
    }

    @Override
    public void afterCopyData(EventObject e) {
        getModel().setValue("createorg", RequestContext.get().getOrgId());
    }

    @Override
    public void afterBindData(EventObject e) {
        Boolean isPreset = (Boolean) getModel().getValue("systempreset");
        if (isPreset) {
            getView().setEnable(Boolean.FALSE, "number", "name", "description","parent", "btn_save");
        }
        // Clears the changed flag so values written while loading do not leave the record marked
        // as modified.
        getModel().setDataChanged(false);
    }
}
