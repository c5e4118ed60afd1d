/*
 * Reports true only when the unittest/unittest config value is exactly 1; any other value, or no
 * value, gives false.
 */
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 单元测试环境标识：参数配置 unittest/unittest 为 1 时为单元测试平台
 */
public class UnitTestHelper {

    public static boolean isUnitTest() {
        return "1".equals(ImcConfigUtil.getValue("unittest", "unittest"));
    }
}
