/*
 * Shows a tip text in the form's "tip" field; the caller passes it in the "tip" custom parameter.
 * Clicking the toolbar item baritemap closes the form.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ShowTipPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String tip = (String) params.get("tip");
        this.getModel().setValue("tip", tip);
    }

    @Override
    public void registerListener(EventObject e) {
        //添加按钮事件
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("baritemap".equals(itemKey)) {
            this.getView().close();
        }
    }
}
