/*
 * Lists tax-control device kinds, each with a stored one-character code and a localized name that
 * the resource manager loads when the enum class initializes. Lookups go from a code or from a
 * name.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 税控设备类型
 */
public enum EquipmentType {
    UKEY("0", ResManager.loadKDString("税务UKey", "EquipmentType_0", "imc-bdm-common")),
    TAX_DISK("1", ResManager.loadKDString("税控盘", "EquipmentType_1", "imc-bdm-common")),
    GOLDEN_TAX_DISK("2", ResManager.loadKDString("金税盘", "EquipmentType_2", "imc-bdm-common")),
    VIRTUAL("3", ResManager.loadKDString("虚拟设备", "EquipmentType_3", "imc-bdm-common")),
    EXTENSION("4", ResManager.loadKDString("分机设备", "EquipmentType_4", "imc-bdm-common")),
    OTHER("5", ResManager.loadKDString("其他设备", "EquipmentType_5", "imc-bdm-common")),
    LY_SERVER("6", ResManager.loadKDString("联云服务器", "EquipmentType_6", "imc-bdm-common")),
    /**
     * No constant uses code 7, so the codes run from 6 straight to 8.
     */
    BAIWANG_SERVER("8", ResManager.loadKDString("百望服务器", "EquipmentType_8", "imc-bdm-common"));

    private final String code;
    private final String name;

    EquipmentType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Calls equals on the constant's code, so a null code gives false instead of throwing.
     */
    public static boolean isLyServer(String code) {
        return LY_SERVER.code.equals(code);
    }

    /**
     * Compares against the localized names, so the input must be in the language that was loaded;
     * an unknown name gives null.
     */
    public static String getCodeByName(String name) {
        for (EquipmentType type : values()) {
            if (type.name.equals(name)) {
                return type.code;
            }
        }
        return null;
    }
}
