/*
 * Maps preferential-tax policy texts to the rate they imply, converts rates between decimal and
 * percent forms, and combines both in checkPrivilegeType. That method checks a policy against the
 * allowed list and then against a rate. Policy labels come from localized resources, so
 * comparisons use whatever text the resource lookup returns.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.TaxRate;

/**
 * 税率与优惠政策
 */
public class TaxRateUtil {
    /**
     * Captures the number before the percent sign, so "按3%简易征收" yields "3".
     */
    private static final Pattern SIMPLE_LEVY = Pattern.compile("按([0-9.]+)%简易征收");

    /**
     * Each label is looked up on every call rather than stored in a field.
     */
    private static String zeroRated() {
        return ResManager.loadKDString("普通零税率", "TaxRateUtil_0", "imc-bdm-common");
    }

    private static String taxFree() {
        return ResManager.loadKDString("免税", "TaxRateUtil_1", "imc-bdm-common");
    }

    private static String nonTaxable() {
        return ResManager.loadKDString("不征税", "TaxRateUtil_2", "imc-bdm-common");
    }

    private static String reducedSimpleLevy() {
        return ResManager.loadKDString("简易征收减按", "TaxRateUtil_3", "imc-bdm-common");
    }

    /**
     * 优惠政策对应的税率(百分数)：零税率、免税、不征税为 0%，按 X% 简易征收为 X%，简易征收减按为 1.5%，其他无
     */
    public static Set<String> setRate(String privilegeType) {
        Set<String> rates = new LinkedHashSet<>();
        if (StringUtils.isBlank(privilegeType)) {
            return rates;
        }
        // The three zero-rate labels must match exactly. The reduced-levy label is checked as a
        // substring before the pattern, so text containing it yields 1.5% without a regex match.
        if (privilegeType.equals(zeroRated()) || privilegeType.equals(taxFree()) || privilegeType.equals(nonTaxable())) {
            rates.add("0%");
        } else if (privilegeType.contains(reducedSimpleLevy())) {
            rates.add("1.5%");
        } else {
            // find() accepts the phrase anywhere in the text. No match leaves the set empty.
            Matcher matcher = SIMPLE_LEVY.matcher(privilegeType);
            if (matcher.find()) {
                rates.add(matcher.group(1) + "%");
            }
        }
        return rates;
    }

    /**
     * 税率写成百分数：0.13 -> 13%，13% 不变
     */
    public static String convertPercentTaxRate(String rate) {
        // Blank input and values already ending in % are returned unchanged.
        if (StringUtils.isBlank(rate) || rate.endsWith("%")) {
            return rate;
        }
        // "0.13" gives 13.00, stripped to "13%". "0.015" gives 1.500, stripped to "1.5%".
        // Non-numeric text throws NumberFormatException.
        return new BigDecimal(rate).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * 百分数写成下拉值：13% -> 0.13，10% -> 0.10
     */
    public static String percent2Point(String rate) {
        // "13%" gives 0.13 and "6%" gives 0.06. Dividing by 100 always terminates, so the exact
        // divide cannot throw.
        String value = new BigDecimal(rate.replace("%", "")).divide(new BigDecimal("100")).stripTrailingZeros().toPlainString();
        // Only 10% is special-cased, because stripping zeros reduces it to "0.1", which is then
        // replaced by the TEN_PERCENT constant's value. "20%" stays "0.2".
        return "0.1".equals(value) ? TaxRate.TEN_PERCENT.getRateValue() : value;
    }

    /**
     * 优惠政策须在税收分类编码允许的范围内(以、分隔)，且税率与政策相符；符合时返回空串
     */
    public static String checkPrivilegeType(String allowedTypes, String privilegeType, String taxRate) {
        // The list is split on the Chinese enumeration comma. A blank list allows nothing, so
        // every policy fails.
        List<String> allowed = Arrays.asList(StringUtils.isBlank(allowedTypes) ? new String[0] : allowedTypes.split("、"));
        if (!allowed.contains(privilegeType)) {
            return String.format(ResManager.loadKDString("优惠政策内容\"%s\"不在该商品编码允许的范围内", "TaxRateUtil_4", "imc-bdm-common"),
                    privilegeType);
        }
        // An unrecognised policy gives an empty set, which skips the rate check.
        Set<String> rates = setRate(privilegeType);
        // The rate is normalised before comparing: "0.030" becomes "0.03", then "3%", which is
        // looked up in the set.
        if (!rates.isEmpty() && StringUtils.isNotBlank(taxRate)
                && !rates.contains(convertPercentTaxRate(new BigDecimal(taxRate).stripTrailingZeros().toPlainString()))) {
            // The message shows the first rate in the set, which holds at most one entry.
            return String.format(ResManager.loadKDString("优惠政策\"%1$s\"的税率应为%2$s", "TaxRateUtil_5", "imc-bdm-common"),
                    privilegeType, rates.iterator().next());
        }
        return "";
    }
}
