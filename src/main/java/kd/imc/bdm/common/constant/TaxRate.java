/*
 * Holds the selectable tax rates as decimal-fraction strings, so THIRTEEN_PERCENT is "0.13" rather
 * than 13; ZERO is written without decimals.
 */
package kd.imc.bdm.common.constant;

/**
 * 税率(下拉值)
 */
public enum TaxRate {
    ZERO("0"),
    ONE_PERCENT("0.01"),
    THREE_PERCENT("0.03"),
    FIVE_PERCENT("0.05"),
    SIX_PERCENT("0.06"),
    NINE_PERCENT("0.09"),
    TEN_PERCENT("0.10"),
    THIRTEEN_PERCENT("0.13");

    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }
}
