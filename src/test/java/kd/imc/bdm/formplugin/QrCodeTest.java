/*
 * Covers the dynamic and static QR-code settings, QR creation and the QR list through scripted
 * Session commands. Tests check entry-grid values, Trace lines, view state and records in Store.
 * Each test starts from data.json and qrcode.json, logged in as u1 on SH. The last test edits a
 * record in Store before opening it, so the form loads the changed value.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListView;
import standin.Session;
import standin.Store;

class QrCodeTest {

    @Test
    void scanSettingsCheckRowsSaveAndSyncToImac() {
        // A new row with invoice type 026 and a picked device fills the device's tax number, but
        // saving with no business system code fails for row 1, as the message counts rows from 1.
        Session s = start("data qrcode.json", "open bdm_dynamic_qrcode_setting", "item newentry",
                "set invoicetype 026", "click eqinfono", "select 0", "click btnok", "item gsave");
        assertTrue(saw("error: 第1行业务系统编码不能为空！"));
        assertEquals("91310000MA1SH0001A", s.top().getModel().getValue("eqinfotaxno", 0));
        s.run("click systemcode");
        s.run("select 0");
        s.run("click btnok");
        // Turning phone display off also turns phone required off.
        s.run("set phonedisplayflag true");
        s.run("set phonerequiredflag true");
        s.run("set phonedisplayflag false");
        assertEquals(false, s.top().getModel().getValue("phonerequiredflag", 0));
        // Syncing reports one setting and writes it to bdm_scaninvoice_setting with the device
        // number.
        s.run("item synctoimac");
        assertTrue(saw("success: 同步成功1条扫码开票设置"));
        assertTrue(Store.get().dump("bdm_scaninvoice_setting").get(0).contains("eqinfono=661234567890"));
        // The second entry grid saves on its own, adding a second record.
        s.run("item newentry2");
        s.run("set invoicetype2 028");
        s.run("item gsave2");
        assertEquals(2, Store.get().dump("bdm_scaninvoice_setting").size());
    }

    @Test
    void qrCreateDrawsTheCodeMarksTheOrgAndDownloads() {
        // Downloading sets org 2's qrcodestatus to "1", and the download url names the file from
        // the enterprise and org names.
        Session s = start("data qrcode.json", "open bdm_createqrcode orgName=上海 epName=甲公司 rowIndex=1 orgNumber=SH",
                "item btn_download");
        assertTrue(String.valueOf(s.top().getState("qrcodeimage", "data")).contains("download"));
        assertEquals("1", Store.get().load("bdm_org", 2).getString("qrcodestatus"));
        assertTrue(standin.Trace.lines().stream().anyMatch(line -> line.startsWith("open url ") && line.endsWith("&name=甲公司-上海开票二维码.png")));
        // An unknown org number is refused when the form opens.
        s.run("open bdm_createqrcode orgName=x epName=y rowIndex=1 orgNumber=NONE");
        assertTrue(saw("error: 没有找到组织编号为NONE对应的组织信息"));
    }

    @Test
    void qrListShowsPermittedOrgsAndNeedsAnEnterpriseToPreview() {
        // The list shows one permitted org; previewing a row with no bound enterprise is refused.
        Session s = start("data qrcode.json", "list bdm_qrcode_list");
        assertEquals(1, ((ListView) s.top()).getRows().size());
        s.run("link 0 qrcodestatus");
        assertTrue(saw("error: 请先给选中组织绑定企业信息，再创建二维码"));
        s.run("item addqrcode");
        assertEquals("bdm_add_qrcode", s.top().getFormId());
    }

    @Test
    void staticSettingTakesPickedFieldsWithTheirRequiredFlagAndRefusesADuplicate() {
        // After choosing SH, the field picker offers four fields.
        Session s = start("data qrcode.json", "open bdm_static_qrcode_setting", "f7 org SH", "click fieldname");
        assertEquals(4, s.top().getModel().getEntryRowCount("select_field_entryentity"));
        // Typed bizcontrol values and each picked row's required flag are copied into the setting
        // entries in pick order, so contractno arrives first and required.
        s.run("set select_field_entryentity[0].bizcontrol 甲");
        s.run("set select_field_entryentity[1].bizcontrol 乙");
        s.run("select select_field_entryentity 0,1");
        s.run("click btnok");
        DynamicObjectCollection fields = s.top().getModel().getEntryEntity("static_qrcode_set_entry");
        assertEquals("contractno", fields.get(0).getString("fieldkey"));
        assertEquals(true, fields.get(0).getBoolean("fieldrequired"));
        assertEquals("甲", fields.get(0).getString("bizcontrol"));
        assertEquals("乙", fields.get(1).getString("bizcontrol"));
        // Reopening offers only the 2 of 4 fields not yet taken.
        s.run("click fieldname");
        assertEquals(2, s.top().getModel().getEntryRowCount("select_field_entryentity"));
        // Save is refused because a static setting already exists for this org's tax number.
        s.run("close");
        s.run("item save");
        assertTrue(saw("error: 当前组织税号对应的静态二维码配置数据已经存在！"));
    }

    @Test
    void staticListGeneratesOnlyForAnAuditedRecord() {
        // createqrcode is refused on unaudited row 1 and opens bdm_add_qrcode for row 0.
        Session s = start("data qrcode.json", "list bdm_static_qrcode_setting", "select 1", "op createqrcode");
        assertTrue(saw("error: 当前记录还未审核，不能生成静态二维码"));
        s.run("select 0");
        s.run("op createqrcode");
        assertEquals("bdm_add_qrcode", s.top().getFormId());
    }

    @Test
    void switchingARowsRemarkOffClearsThatRowOnly() {
        // Turning off row 0's remark while row 1 is selected clears row 0 only, so row 1's tips
        // stay.
        Session s = start("data qrcode.json", "open bdm_dynamic_qrcode_setting", "item newentry", "item newentry",
                "set invsm_goodsinfo_setting[1].remarkdisplayflag true", "set invsm_goodsinfo_setting[1].remarktips 合同号",
                "set invsm_goodsinfo_setting[0].remarkdisplayflag true", "select invsm_goodsinfo_setting 1", "set invsm_goodsinfo_setting[0].remarkdisplayflag false");
        assertEquals("合同号", s.top().getModel().getValue("remarktips", 1));
    }

    @Test
    void savingAStaticSettingMarksItsQrCodeNotGenerated() {
        // Marking 801 as generated in the store and then saving it through the form resets
        // qrcodestatus to "0".
        Session s = start("data qrcode.json");
        DynamicObject setting = Store.get().load("bdm_static_qrcode_setting", 801);
        setting.set("qrcodestatus", "1");
        Store.get().save(setting);
        s.run("open bdm_static_qrcode_setting 801");
        s.run("item save");
        assertEquals("0", Store.get().load("bdm_static_qrcode_setting", 801).getString("qrcodestatus"));
    }
}
