/*
 * Makes each given control key invisible on the plugin's current view.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 隐藏页面的关闭按钮
 */
public class HiddenButtonHelper {

    public static void hideClose(AbstractFormPlugin plugin, String... itemKeys) {
        plugin.getView().setVisible(Boolean.FALSE, itemKeys);
    }
}
