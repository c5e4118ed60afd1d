/*
 * Names the bills that risk control can compare against. Each constant carries the form id, the
 * display name, the detail entry id and the immutable set of fields allowed in control conditions.
 * Two static sets limit the bills per control kind: the buyer blacklist uses only the invoicing
 * request bill, and duplicate-issue control uses both bills. A lookup resolves a constant from its
 * form id.
 */
package kd.imc.bdm.common.constant.table;

import com.google.common.collect.ImmutableSet;

/**
 * 管控范围：对比的单据(单据标识、名称、明细分录)与管控条件可用的字段
 */
public enum RiskControlRangeEnum {
    ORIGINAL_BILL("sim_original_bill", "开票申请单", "sim_original_bill_item",
        ImmutableSet.of("billno", "billdate", "buyername", "buyertaxno", "invoiceamount", "invoicetype", "orgid.number", "orgid.name")),
    /**
     * The invoice's field set has salertaxno and totalamount, while the request bill has orgid
     * fields and invoiceamount, so a condition field valid for one range may be missing from the
     * other.
     */
    VAT_INVOICE("sim_vatinvoice", "发票", "items",
        ImmutableSet.of("invoicetype", "issuetime", "buyername", "buyertaxno", "salername", "salertaxno", "totalamount"));

    /**
     * 购方黑名单可管控的单据
     */
    public static final ImmutableSet<RiskControlRangeEnum> BLACK_LIST_RANGE_ENUM = ImmutableSet.of(ORIGINAL_BILL);

    /**
     * 重复开票可管控的单据
     */
    public static final ImmutableSet<RiskControlRangeEnum> ANTI_REPLAY_RANGE_ENUM = ImmutableSet.of(ORIGINAL_BILL, VAT_INVOICE);

    private final String formId;
    private final String desc;
    private final String itemId;
    private final ImmutableSet<String> filterSet;

    RiskControlRangeEnum(String formId, String desc, String itemId, ImmutableSet<String> filterSet) {
        this.formId = formId;
        this.desc = desc;
        this.itemId = itemId;
        this.filterSet = filterSet;
    }

    public String getFormId() {
        return formId;
    }

    public String getDesc() {
        return desc;
    }

    public String getItemId() {
        return itemId;
    }

    public ImmutableSet<String> getFilterSet() {
        return filterSet;
    }

    /**
     * Returns null for an unknown form id; a null argument also gives null, because equals is
     * called on the stored id.
     */
    public static RiskControlRangeEnum getRiskControlRangeEnumByFormId(String formId) {
        for (RiskControlRangeEnum range : values()) {
            if (range.formId.equals(formId)) {
                return range;
            }
        }
        return null;
    }
}
