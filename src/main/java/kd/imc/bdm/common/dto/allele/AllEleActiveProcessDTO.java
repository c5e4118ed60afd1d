/*
 * Carries the counts from an activation code import: how many companies the response listed and
 * how many were saved. The difference is the number skipped for a missing tax number or name.
 */
package kd.imc.bdm.common.dto.allele;

import java.io.Serializable;

/**
 * 激活码导入结果
 */
public class AllEleActiveProcessDTO implements Serializable {
    private Integer totalQueryNum;
    private Integer successNum;

    public AllEleActiveProcessDTO(Integer totalQueryNum, Integer successNum) {
        this.totalQueryNum = totalQueryNum;
        this.successNum = successNum;
    }

    public Integer getTotalQueryNum() {
        return totalQueryNum;
    }

    public Integer getSuccessNum() {
        return successNum;
    }
}
