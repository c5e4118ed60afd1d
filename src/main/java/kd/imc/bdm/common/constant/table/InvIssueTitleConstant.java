package kd.imc.bdm.common.constant.table;

/**
 * 开票方(发票抬头)
 */
public class InvIssueTitleConstant {

    /**
     * 开票方其他信息(地址、开户行、联系方式)弹窗
     */
    public static final String OTHER_FORM = "bdm_invoice_title_other";
}
