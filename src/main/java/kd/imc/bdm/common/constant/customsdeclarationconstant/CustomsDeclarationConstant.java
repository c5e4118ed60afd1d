/*
 * Chooses the customs declaration API base address for a tax number from the environment stored on
 * that tax number's declaration account.
 */
package kd.imc.bdm.common.constant.customsdeclarationconstant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 海关报关单接口
 */
public class CustomsDeclarationConstant {
    /**
     * 正式环境
     */
    public static final String PRODUCT_URL = "http://api.xunoi.com";
    /**
     * 沙箱环境
     */
    public static final String SANDBOX_URL = "http://test.xunoi.com:8082";
    public static final String ERROR = "error";

    /**
     * 税号对应报关单账号所选环境的接口地址；税号为空或未保存时为 error
     */
    public static String getURL(String taxNumber) {
        if (StringUtils.isBlank(taxNumber)) {
            return ERROR;
        }
        DynamicObject declaration = QueryServiceHelper.queryOne("bdm_customs_declaration", "environment",
                new QFilter("taxnumber", "=", taxNumber).toArray());
        if (declaration == null) {
            return ERROR;
        }
        // Only environment "1" selects production; any other value, including empty or null,
        // selects the sandbox. Callers must check for ERROR before using the result as an address.
        return "1".equals(declaration.getString("environment")) ? PRODUCT_URL : SANDBOX_URL;
    }
}
