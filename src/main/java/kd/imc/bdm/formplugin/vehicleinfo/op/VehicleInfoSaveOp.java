/*
 * Validates vehicle info records on save and fills in some of their fields. A validator registered
 * on the operation handles every entity being saved: it checks the length of three text fields,
 * copies the goods name from the linked goods code, and stamps the creator or modifier with the
 * time. When the tax preference mark is "1", it also checks the preference content. Failures are
 * attached to the entity as error messages, so one bad record does not stop the others from being
 * checked.
 */
package kd.imc.bdm.formplugin.vehicleinfo.op;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.TaxRateUtil;

public class VehicleInfoSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    DynamicObject vehicleInfo = dataEntity.getDataEntity();
                    try {
                        String tipMsg1 = ResManager.loadKDString("产地", "VehicleInfoSaveOp_1", "imc-bdm-formplugin");
                        String tipMsg2 = ResManager.loadKDString("生产企业名称", "VehicleInfoSaveOp_2", "imc-bdm-formplugin");
                        String tipMsg3 = ResManager.loadKDString("厂牌型号", "VehicleInfoSaveOp_3", "imc-bdm-formplugin");
                        // Concatenating "" turns a null field into the text "null" before the
                        // check. If a check fails, the exception skips the checks after it, but
                        // the steps below still run.
                        GBKUtils.CheckGBKLength(vehicleInfo.getString("producingarea") + "", tipMsg1, 32);
                        GBKUtils.CheckGBKLength(vehicleInfo.getString("producingname") + "", tipMsg2, 40);
                        GBKUtils.CheckGBKLength(vehicleInfo.getString("brandmodel") + "", tipMsg3, 60);
                    } catch (KDBizException e) {
                        this.addErrorMessage(dataEntity, e.getMessage());
                    }
                    DynamicObject goodscode = vehicleInfo.getDynamicObject("goodscode");
                    if (goodscode != null) {
                        vehicleInfo.set("goodsname", goodscode.getString("name"));
                    }
                    // A zero id means the record is not yet stored, so the creator fields are
                    // stamped instead of the modifier fields.
                    if (vehicleInfo.getLong("id") != 0L) {
                        // 更新

                        vehicleInfo.set("modifier", RequestContext.get().getUserId());
                        vehicleInfo.set("modifydate", new Date());
                    } else {
                        vehicleInfo.set("creater", RequestContext.get().getUserId());
                        vehicleInfo.set("createdate", new Date());
                    }

                    // Preference content is required only when the mark is "1". It is checked
                    // against the goods code's special-management value and the tax rate only when
                    // a goods code is set.
                    if ("1".equals(vehicleInfo.getString("taxpremark"))) {
                        if (StringUtils.isBlank(vehicleInfo.getString("zzstsgl"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写\"优惠政策内容\"。享受优惠政策时优惠政策内容不能为空", "VehicleInfoSaveOp_4", "imc-bdm-formplugin"));
                        } else if (goodscode != null) {
                            String msg = TaxRateUtil.checkPrivilegeType(goodscode.getString("vatspecialmanagement"), vehicleInfo.getString("zzstsgl"), vehicleInfo.getString("taxrate"));
                            // A blank message from the check means the content passed.
                            if (StringUtils.isNotBlank(msg)) {
                                addErrorMessage(dataEntity, msg);
                            }
                        }
                    }
                }
            }
        });
    }

}
