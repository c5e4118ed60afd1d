/*
 * Lists permission items, each binding a fixed permission id string to a Chinese display name;
 * callers read the id through getPermId and the label through getName.
 */
package kd.imc.bdm.common.constant;

/**
 * 权限项
 */
public enum ImcPermItemEnum {
    ITEM_VIEW("47150e89000000ac", "查看"),
    ITEM_NEW("47156aff000000ac", "新增"),
    ITEM_EDIT("4715a0df000000ac", "修改"),
    ITEM_DELETE("4715e1f1000000ac", "删除"),
    ITEM_ENABLE("47160c2b000000ac", "启用"),
    ITEM_DISABLE("47162f66000000ac", "禁用"),
    SHOW＿ALLOCATED＿ENTERPRISE("bdm_show_allocated_enterprise", "查看已分配企业"),
    ITEM_SAVE("bdm_item_save", "保存"),
    IMC_APPLY_CA("imc_apply_ca", "申请CA"),
    CREATE_QRCODE("bdm_create_qrcode", "生成二维码"),
    BDM_IMPORT_ORG("bdm_import_org", "引入组织"),
    BDM_ORG_BATCH_IMPORT("bdm_org_batch_import", "批量导入"),
    IMC_PERMISSION_AUTH("imc_permission_auth", "授权");

    /**
     * Stored as given; nothing in the enum checks, parses or transforms the id.
     */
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
