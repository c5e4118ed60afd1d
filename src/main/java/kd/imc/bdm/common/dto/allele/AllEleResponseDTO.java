/*
 * Generic immutable wrapper for a digital-invoice call result: a success flag, a description and a
 * payload of any type, all fixed in the constructor.
 */
package kd.imc.bdm.common.dto.allele;

import java.io.Serializable;

/**
 * 数电接口结果
 */
public class AllEleResponseDTO<T> implements Serializable {
    private Boolean success;
    private String description;
    private T data;

    public AllEleResponseDTO(Boolean success, String description, T data) {
        this.success = success;
        this.description = description;
        this.data = data;
    }

    /**
     * A boxed Boolean that may be null; test it with Boolean.TRUE.equals rather than unboxing.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getDescription() {
        return description;
    }

    public T getData() {
        return data;
    }
}
