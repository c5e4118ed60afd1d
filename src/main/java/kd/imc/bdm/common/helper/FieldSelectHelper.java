/*
 * Builds display names for invoice file naming from comma-separated field keys, using
 * MailSettingHelper.selectMap as the default key-to-name table.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 发票文件名字段
 */
public class FieldSelectHelper {
    private static final String DEFAULT_SEPARATOR = "_";

    /**
     * 可用于命名的发票字段：字段标识与名称
     */
    public static Map<String, String> getInvoiceFieldMap() {
        // Returns a copy in the same order, so callers can change it without touching selectMap.
        return new LinkedHashMap<>(MailSettingHelper.selectMap);
    }

    /**
     * 所选字段(逗号分隔)按给定的字段名称，以分隔符连接
     */
    public static String getShowFileNameBySelected(String selectedKeys, String separator, Map<String, String> fieldNames) {
        // Blank input or the literal "null" gives an empty string.
        if (StringUtils.isBlank(selectedKeys) || "null".equals(selectedKeys)) {
            return "";
        }
        // An empty or "null" separator falls back to "_".
        String joiner = StringUtils.isEmpty(separator) || "null".equals(separator) ? DEFAULT_SEPARATOR : separator;
        List<String> names = new ArrayList<>();
        for (String key : selectedKeys.split(",")) {
            // A key missing from the table is shown as the key itself. Example: "invoicecode,foo"
            // with separator "-" gives "发票代码-foo".
            names.add(fieldNames.getOrDefault(key, key));
        }
        return String.join(joiner, names);
    }

    /**
     * 所选字段(逗号分隔)的名称，以分隔符连接，如“发票代码_发票号码”
     */
    public static String getShowFileNameBySelected(String selectedKeys, String separator) {
        return getShowFileNameBySelected(selectedKeys, separator, MailSettingHelper.selectMap);
    }
}
