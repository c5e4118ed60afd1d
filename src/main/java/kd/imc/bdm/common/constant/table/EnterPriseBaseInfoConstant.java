package kd.imc.bdm.common.constant.table;

import java.util.Collection;
import java.util.Collections;

/**
 * 企业(bdm_enterprise_baseinfo)常量
 */
public class EnterPriseBaseInfoConstant {
    /**
     * 开(收)票渠道：乐企
     */
    public static final Collection<String> LQPT_CHANNEL = Collections.singletonList("2");
}
