/*
 * Stops a merge rule from being disabled while any scheme setting still refers to it. During the
 * operation's validation, each selected rule's primary key is used to load the
 * "bdm_scheme_setting" records whose mergerule equals that key. A rule with at least one such
 * record gets an error naming the scheme, and rules with none pass without a message.
 */
package kd.imc.bdm.formplugin.mergeconfig.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillMergeConfigDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject mergeRule = dataEntity.getDataEntity();
                    DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_scheme_setting",
                            String.join(",", "number", "name"),
                            new QFilter("mergerule", QCP.equals, mergeRule.getPkValue()).toArray());
                    // Only the first loaded scheme's name goes into the message, even when several
                    // schemes use the rule.
                    if (objs.length == 0)
                        continue;
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "当前规则已经被方案：%s使用，不能禁用", "BillMergeConfigDisableOp_0", "imc-bdm-formplugin"),
                            objs[0].getString("name")));
                }
            }
        });
    }
}
