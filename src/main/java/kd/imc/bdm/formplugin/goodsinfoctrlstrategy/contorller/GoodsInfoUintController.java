/*
 * Sets an invoicing-item line's quantity conversion rate after a unit is picked. The material's
 * base unit gives 1, and any other unit takes the first conversion record for that material and
 * unit, computed by getModelNumRate.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.MaterialInfoUtil;

/**
 * 开票项明细的计量单位与数量换算率
 */
public class GoodsInfoUintController {

    /**
     * 选中计量单位后设置换算率：物料基本单位为 1，其他单位取其换算记录
     */
    public static void setSelectBasisUint(AbstractFormPlugin plugin, AfterF7SelectEvent event, int row) {
        DynamicObject material = (DynamicObject) plugin.getModel().getValue("material_no", row);
        DynamicObject unit = (DynamicObject) plugin.getModel().getValue("baseunit", row);
        if (material == null || unit == null) {
            return;
        }
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        // Keys are compared as text, so keys held in different types still match.
        if (baseUnit != null && String.valueOf(baseUnit.getPkValue()).equals(String.valueOf(unit.getPkValue()))) {
            plugin.getModel().setValue("modelnum_rate", "1", row);
            return;
        }
        DynamicObject[] conversions = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), unit.getPkValue());
        // Without a conversion record the existing rate is left untouched.
        if (conversions.length > 0) {
            plugin.getModel().setValue("modelnum_rate", getModelNumRate(conversions[0]), row);
        }
    }

    /**
     * 换算记录的换算率：分子/分母
     */
    public static String getModelNumRate(DynamicObject conversion) {
        BigDecimal numerator = conversion.getBigDecimal("numerator");
        BigDecimal denominator = conversion.getBigDecimal("denominator");
        // Missing values or a zero denominator fall back to "1" instead of failing.
        if (numerator == null || denominator == null || denominator.signum() == 0) {
            return "1";
        }
        // Divides to ten decimals, half up, then strips trailing zeros. 1/3 gives "0.3333333333",
        // and 12/1 gives "12" rather than "1.2E+1".
        return numerator.divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
