/*
 * Shares constants for invoice items: the property list used to query items together with their
 * detail entries, the tax classification codes of refined oil, its permitted units, and the source
 * types of item details.
 */
package kd.imc.bdm.common.constant.table;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开票项(bdm_goods_info)常量
 */
public class GoodsInfoConstant {

    /**
     * 开票项查询字段
     */
    public static final String SELECT_PROPERTIES = "id,name,org,org.name,taxcode,taxrate,privilegeflag,privilegetype,unit,specifications,"
            + "priority,bdm_goods_info_item.sourcetype,bdm_goods_info_item.material_no,bdm_goods_info_item.materialtype,"
            + "bdm_goods_info_item.material_name,bdm_goods_info_item.material_modelnum,bdm_goods_info_item.baseunit,"
            + "bdm_goods_info_item.modelnum_rate,bdm_goods_info_item.expenseitem";

    /**
     * 成品油的税收分类编码
     */
    private static final String[] PRODUCT_OIL_TAX_CODE = {"1070101010100000000", "1070101010200000000",
        "1070101020100000000", "1070101020200000000", "1070101030100000000", "1070101040100000000"};

    /**
     * Returns a copy, so callers cannot change the shared array of oil tax codes.
     */
    public static String[] getProductOilTaxCode() {
        return PRODUCT_OIL_TAX_CODE.clone();
    }

    /**
     * 成品油允许的单位
     */
    public static String[] getOilUnit() {
        // Builds a new array on each call, so the unit names follow the current language when this
        // runs; units other than these two are not in the permitted list.
        return new String[]{ResManager.loadKDString("吨", "GoodsInfoConstant_0", "imc-bdm-common"),
            ResManager.loadKDString("升", "GoodsInfoConstant_1", "imc-bdm-common")};
    }

    /**
     * 开票项明细来源类型
     */
    public enum SourceTypeEnum {
        MATERIAL("0", ResManager.loadKDString("物料", "GoodsInfoConstant_2", "imc-bdm-common")),
        MATERIAL_TYPE("1", ResManager.loadKDString("物料分类", "GoodsInfoConstant_3", "imc-bdm-common")),
        GOODS_NAME("2", ResManager.loadKDString("商品", "GoodsInfoConstant_4", "imc-bdm-common")),
        EXPENSE_ITEM("5", ResManager.loadKDString("费用项目", "GoodsInfoConstant_5", "imc-bdm-common"));

        private final String code;
        private final String value;

        SourceTypeEnum(String code, String value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        /**
         * Falls back to MATERIAL for an unknown or null code instead of returning null. For
         * example, code "3" or "4" yields MATERIAL, since only 0, 1, 2 and 5 are defined.
         */
        public static SourceTypeEnum getValueByCode(String code) {
            for (SourceTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return MATERIAL;
        }
    }
}
