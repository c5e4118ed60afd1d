/*
 * Registers a save-time validator for equipment records that first checks the equipment number's
 * format by type and then rejects numbers already held by another record. Types "3" and "5" skip
 * the format check. Types "8" and "4" may share a number with another record only under the same
 * tax number and with a different terminalno or fjh respectively. Each entity gets at most one
 * error message, since every failed check continues to the next entity.
 */
package kd.imc.bdm.formplugin.equipment.control;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

public class AddEquipmentSaveOP extends AbstractOperationServicePlugIn {

    /**
     * Lengths accepted for equipment numbers of types without a specific rule.
     */
    private static final ImmutableSet<Integer> DEV_NO_LENGTHS =
            ImmutableSet.of(12, 14, 16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Each entity being saved is checked on its own against stored rows; two entities
                // in the same save with the same number are not compared with each other.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String equipmentType = dynamicObject.getString("equipmenttype");
                    // For type "2" or "1", a 14-character number with the right prefix fails its
                    // own branch and falls through to the length check, which passes because 14 is
                    // in DEV_NO_LENGTHS; a 12-character type "2" number stops at the first branch.
                    String devNo = dynamicObject.getString("equipmentno");
                    //设备类型不为3、5时检查设备编号
                    if (!("3".equals(equipmentType) || "5".equals(equipmentType))) {
                        // 金税盘的检查
                        if ("2".equals(equipmentType) && (devNo.length() != 14
                                || !devNo.startsWith("44"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("设备编号填写错误，金税盘长度为14位且以44开头",
                                    "AddEquipmentSaveOP_0", "imc-bdm-formplugin"));
                            continue;
                        } else if ("1".equals(equipmentType) && (devNo.length() != 14
                                || !devNo.startsWith("33"))) {
                            // 税控盘的检查
                            addErrorMessage(dataEntity, ResManager.loadKDString("设备编号填写错误，税控盘长度为14位且以33开头",
                                    "AddEquipmentSaveOP_1", "imc-bdm-formplugin"));
                            continue;
                        } else if (!DEV_NO_LENGTHS.contains(devNo.length())) {
                            //其他类型的设备编号长度为12,14,16
                            addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "设备编号长度不符（设备编号长度限制为12，14，16位）",
                                    "AddEquipmentSaveOP_2",
                                    "imc-bdm-formplugin"));
                            continue;
                        }
                    }
                    // The tax entity is read up front but is only used when a type "8" or "4"
                    // number collides with another record.
                    DynamicObject epInfo = dynamicObject.getDynamicObject("epinfo");
                    //判断设备编号是否存在且属于其他税号
                    DynamicObject taxEquipment = BusinessDataServiceHelper
                            .loadSingle("bdm_tax_equipment",
                                    PropertieUtil.getAllPropertiesSplitByComma(
                                            "bdm_tax_equipment"),
                                    new QFilter("equipmentno", "=",
                                            devNo).toArray());

                    // A match with the same primary key is the record being saved itself, so
                    // re-saving an unchanged number passes.
                    if (taxEquipment != null && !Objects.equal(dynamicObject.getPkValue(),
                            taxEquipment.getPkValue())) {
                        // For every type except "8" and "4", any other record with the number is
                        // an error.
                        if (!("8".equals(equipmentType) || "4".equals(equipmentType))) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("设备编号%s已存在",
                                            "AddEquipmentSaveOP_6",
                                            "imc-bdm-formplugin"), devNo));
                            continue;
                        } else if (!taxEquipment.getString("epinfo.number")
                                .equals(epInfo.getString("number"))) {
                            // Types "8" and "4" may reuse a number only within the same tax
                            // number, compared through epinfo.number.
                            addErrorMessage(dataEntity, String.format(ResManager
                                    .loadKDString("设备编号%s已被其他税号使用",
                                            "AddEquipmentSaveOP_3",
                                            "imc-bdm-formplugin"), devNo));
                            continue;
                        } else if ("8".equals(equipmentType) && dynamicObject
                                .getString("terminalno")
                                .equals(taxEquipment.getString("terminalno"))) {
                            // Under the same tax number, type "8" also needs a terminalno that
                            // differs from the existing record's, and type "4" needs a different
                            // fjh.
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("终端编号%s已存在",
                                            "AddEquipmentSaveOP_4",
                                            "imc-bdm-formplugin"), dynamicObject
                                            .getString("terminalno")));
                            continue;
                        } else if ("4".equals(equipmentType) && dynamicObject.getString("fjh")
                                .equals(taxEquipment.getString("fjh"))) {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("分机号%s已存在",
                                            "AddEquipmentSaveOP_5",
                                            "imc-bdm-formplugin"),
                                    dynamicObject.getString("fjh")));
                            continue;
                        }
                    }
                }
            }
        });
    }
}
