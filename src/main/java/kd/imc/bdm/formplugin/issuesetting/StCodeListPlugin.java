/*
 * Declares a list plugin that adds no behavior of its own.
 */
package kd.imc.bdm.formplugin.issuesetting;

import kd.bos.list.plugin.AbstractListPlugin;

public class StCodeListPlugin extends AbstractListPlugin {

}
