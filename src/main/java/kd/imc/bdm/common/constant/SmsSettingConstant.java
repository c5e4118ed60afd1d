package kd.imc.bdm.common.constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.imc.bdm.common.enums.SmsBillStatusEnum;

/**
 * 短信设置常量
 */
public class SmsSettingConstant {
    /**
     * 可修改、提交审核的状态
     */
    public static final Collection<String> BILL_STATUS_CAN_SUBMIT = Collections.unmodifiableList(
            Arrays.asList(SmsBillStatusEnum.SAVE.getStatusText(), SmsBillStatusEnum.AUDIT_FAIL.getStatusText()));
    /**
     * 审核中、审核通过，不可再提交
     */
    public static final Collection<String> BILL_STATUS_CANNOT_SUBMIT = Collections.unmodifiableList(
            Arrays.asList(SmsBillStatusEnum.AUDITTING.getStatusText(), SmsBillStatusEnum.AUDIT_SUCCESS.getStatusText()));
}
