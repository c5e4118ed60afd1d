/*
 * Validates the configuration record on save. For each data entity, a new record whose number
 * already exists in bdm_risk_control_config gets a freshly generated FK number. Records of type
 * antiReplay are rejected with an error unless the scope start value is less than the end value.
 * Only the antiReplay type is checked for scope.
 */
package kd.imc.bdm.formplugin.riskcontrolconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.NumberGenerateUtil;

public class RiskControlConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    checkNumber(dynamicObject);
                    String type = dynamicObject.getString("type");
                    if ("antiReplay".equals(type)) {
                        int startValue = dynamicObject.getInt("scopestartvalue");
                        int endValue = dynamicObject.getInt("scopeendvalue");
                        // For example, the defaults 0 and 2 pass, while 3 and 3 or 5 and 2 add an
                        // error to that entity.
                        if (startValue >= endValue) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "对比数据范围的起始值必须小于结束值",
                                    "RiskControlConfigSaveValidator_0", "imc-bdm-formplugin"
                            ));
                        }
                    }
                }
            }
        });
    }

    private void checkNumber(DynamicObject dynamicObject) {
        // Records with a primary key and a non-zero id are treated as existing and skipped. For a
        // new record, the number is looked up, and on a match a new number is generated and
        // checked again recursively until no stored record uses it.
        if (dynamicObject.getPkValue() != null && dynamicObject.getLong("id") != 0) return;
        String number = dynamicObject.getString("number");
        QFilter qFilter = new QFilter("number", "=", number);
        DynamicObject data = BusinessDataServiceHelper.loadSingle("bdm_risk_control_config", "id", qFilter.toArray());
        if (data != null){
            // 编码重复，重新生成 编码
            number = NumberGenerateUtil.generateByPrefixWithRandom("FK", 3);
            dynamicObject.set("number", number);
            checkNumber(dynamicObject);
        }
    }
}
