/*
 * Value object holding the fields by which invoicing-item lines are compared, with equality and
 * hashing over all four. Name, unit and code turn null into empty text, so the shorter
 * constructors and null arguments produce equal objects. Source type is kept as given and may be
 * null.
 */
package kd.imc.bdm.formplugin.goodsinfo.message;

import java.util.Objects;

/**
 * 开票项明细的比较项：来源类型、名称、规格型号、商品编码
 */
public class GoodsInfoItemMessage {
    private final String sourceType;
    private final String name;
    private final String modelUnit;
    private final String modelCode;

    public GoodsInfoItemMessage(String sourceType, String name) {
        // Missing unit and code default to empty text, the same value a null would become.
        this(sourceType, name, "", "");
    }

    public GoodsInfoItemMessage(String sourceType, String name, String modelUnit) {
        this(sourceType, name, modelUnit, "");
    }

    public GoodsInfoItemMessage(String sourceType, String name, String modelUnit, String modelCode) {
        this.sourceType = sourceType;
        this.name = name == null ? "" : name;
        this.modelUnit = modelUnit == null ? "" : modelUnit;
        this.modelCode = modelCode == null ? "" : modelCode;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getName() {
        return name;
    }

    public String getModelUnit() {
        return modelUnit;
    }

    public String getModelCode() {
        return modelCode;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GoodsInfoItemMessage)) {
            return false;
        }
        GoodsInfoItemMessage message = (GoodsInfoItemMessage) other;
        // Objects.equals is needed only for sourceType, the one field that can be null. E.g.
        // ("a","x") equals ("a","x",null,null).
        return Objects.equals(sourceType, message.sourceType) && name.equals(message.name)
                && modelUnit.equals(message.modelUnit) && modelCode.equals(message.modelCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceType, name, modelUnit, modelCode);
    }

    @Override
    public String toString() {
        return "GoodsInfoItemMessage{" + sourceType + "," + name + "," + modelUnit + "," + modelCode + "}";
    }
}
