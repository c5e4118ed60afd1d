/*
 * Declares a deprecated form plugin that adds no behavior.
 */
package kd.imc.bdm.formplugin.issuesetting;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class MaintainDrawerPlugin extends AbstractFormPlugin {

}
