package kd.imc.bdm.common.constant;

/**
 * 权限项
 */
public enum ImcPermItemEnum {
    ITEM_VIEW("47150e89000000ac", "查看");

    private final String permId;
    private final String name;

    ImcPermItemEnum(String permId, String name) {
        this.permId = permId;
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public String getName() {
        return name;
    }
}
