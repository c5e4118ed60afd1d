package kd.imc.bdm.common.constant.allele;

/**
 * 数电账号登录方式
 */
public class AllEleLonType {
    /**
     * 自动登录
     */
    public static final String AUTO_LOGIN = "0";
    /**
     * 扫码/页面登录
     */
    public static final String PAGE_LOGIN = "1";
}
