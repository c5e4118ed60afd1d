/*
 * Makes the customs declaration list's "verify" toolbar button refresh the list. registerListener
 * subscribes to the "_toolbar_" toolbar clicks, which itemClick then routes by item key.
 */
package kd.imc.bdm.formplugin.customsdeclaration;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 海关报关单列表插件
 */
public class CustomDeclarationListPlugin extends AbstractListPlugin{

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "verify": //验证
                getView().invokeOperation("refresh");
            default:
                break;
        }
    }
}
