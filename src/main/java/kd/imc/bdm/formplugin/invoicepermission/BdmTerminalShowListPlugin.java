/*
 * Declares an empty, deprecated form plugin that adds no behavior of its own.
 */
package kd.imc.bdm.formplugin.invoicepermission;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class BdmTerminalShowListPlugin extends AbstractFormPlugin{

}
