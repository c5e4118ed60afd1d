/*
 * A dialog that collects one email address. On OK it rejects a blank value or one that RegexUtil
 * does not accept as an email, showing a tip and keeping the dialog open. Otherwise it hands the
 * address to the parent form and closes.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.RegexUtil;

public class AllEleEmailPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject evt) {
        // btncancel is registered, but click has no branch for it here.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            String email = (String) getModel().getValue("email");
            if (StringUtils.isBlank(email)) {
                this.getView().showTipNotification(ResManager.loadKDString("邮箱必填", "AllEleEmailPlugin_0", "imc-bdm-formplugin"));
                return;
            }
            boolean isSuccess = RegexUtil.isEmail(email);
            if (!isSuccess) {
                this.getView().showTipNotification(ResManager.loadKDString("邮箱格式有误", "AllEleEmailPlugin_1", "imc-bdm-formplugin"));
                return;
            }
            // The data is returned before close so the parent's closed callback receives the
            // address as its return data.
            this.getView().returnDataToParent(email);
            this.getView().close();
        }
    }
}
