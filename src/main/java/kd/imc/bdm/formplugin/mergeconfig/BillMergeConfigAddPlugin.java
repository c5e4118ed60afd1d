package kd.imc.bdm.formplugin.mergeconfig;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 合并规则 新增插件
 */
@Deprecated
public class BillMergeConfigAddPlugin extends AbstractFormPlugin {
}
