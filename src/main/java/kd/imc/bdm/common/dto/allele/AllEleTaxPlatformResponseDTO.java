/*
 * Pairs a login result with the custom parameters used when opening the tax bureau login page;
 * both references are fixed at construction.
 */
package kd.imc.bdm.common.dto.allele;

import java.io.Serializable;
import java.util.Map;

/**
 * 电子税务局登录页返回结果：登录结果与打开登录页时的参数
 */
public class AllEleTaxPlatformResponseDTO implements Serializable {
    private final AllEleLoginResponseDTO response;
    private final Map<String, Object> customParams;

    public AllEleTaxPlatformResponseDTO(AllEleLoginResponseDTO response, Map<String, Object> customParams) {
        this.response = response;
        this.customParams = customParams;
    }

    public AllEleLoginResponseDTO getResponse() {
        return response;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @Override
    public String toString() {
        // Prints only the class name followed by the parameter map, leaving the login result out.
        return "AllEleTaxPlatformResponseDTO" + customParams;
    }
}
