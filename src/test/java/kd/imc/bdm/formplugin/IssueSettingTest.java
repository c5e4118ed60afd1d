/*
 * Tests the issue settings page and the forms that belong to it. Opening the page needs an org
 * that has been imported, and each rule block saves only behind a permission that GRANT supplies.
 * The tests also cover SMS and push settings, PDF naming, amount split rows with their rules, the
 * drawer strategy detail and the save checks of the red confirm auto task.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Session;
import standin.Store;

class IssueSettingTest {

    /**
     * Data command that grants the save permission, run either at start or in the middle of a
     * test.
     */
    private static final String GRANT = "data setting-grant.json";

    @Test
    void settingsPageNeedsAnImportedOrgAndSavesEachRuleBehindItsPermission() {
        Session s = start("data setting.json", "login u1 HQ", "open bdm_issue_setting");
        // HQ has not been imported, so the page refuses to open.
        assertTrue(saw("not opened: 当前组织未引入发票云，请先在组织管理中引入。"));
        s.run("login u1 SH");
        s.run("open bdm_issue_setting");
        // Under SH the page opens and shows 是 for completion, and one PDF rename row exists.
        assertEquals("是", s.top().getState("completionlabel", "text"));
        assertEquals(1, Store.get().dump("bdm_pdf_download_rename").size());
        s.run("item goodsinforulesave");
        // Saving before the grant is refused, and once GRANT runs the same save writes
        // savefrombill to setting 801.
        assertTrue(saw("error: 无“保存”权限，请联系管理员。"));
        s.run(GRANT);
        s.run("set savefrombill true");
        s.run("item goodsinforulesave");
        assertEquals(true, Store.get().load("bdm_inv_item_setting", 801).getBoolean("savefrombill"));
        s.run("set fieldtolong 2");
        // A batch rule save with fieldtolong 2 changes the label to the truncate caption.
        s.run("item batchrulesave");
        assertEquals("超长截取", s.top().getState("fieldtolonglabel", "text"));
        s.run("set tit_mapp_bill_import true");
        // Enabling tit_mapp_bill_import shows forcemapping.
        assertEquals(true, s.top().getState("forcemapping", "visible"));
        s.run("item invtitlesettingsave");
        // Deleting the stored title setting row after it is saved makes the next save report stale
        // data and ask for a refresh.
        Store.get().delete("bdm_inv_title_setting", s.top().getModel().getValue("inv_title_setting_ids"));
        s.run("item invtitlesettingsave");
        assertTrue(saw("tip: 数据已更新,请刷新页面重试。"));
    }

    @Test
    void smsPushPushSettingAndPdfNaming() {
        Session s = start("data setting.json", GRANT, "open bdm_issue_setting", "set msgswitch true", "item msgsave");
        // Turning SMS push on and saving with no enterprise prompts the user to choose one.
        assertTrue(saw("tip: 短信推送服务参数已开启，请选择需要使用短信推送服务的企业。"));
        s.run("item sendepinfoadd");
        s.run("f7 sendepinfo[0].epinfo 91440000MA1GZ0003C");
        // The enterprise F7 does not offer 91440000MA1GZ0003C, so it is rejected.
        assertTrue(saw("exception: IllegalArgumentException: 91440000MA1GZ0003C is not among the rows the F7 list of epinfo offers"));
        s.run("f7 sendepinfo[0].epinfo 91310000MA1SH0001A");
        // With one enterprise row, the save writes that row and turns on msgswitch in message
        // setting 1.
        s.run("item msgsave");
        assertEquals(1, Store.get().dump("bdm_send_epinfo_setting").size());
        assertEquals(true, Store.get().load("bdm_msg_auth_setting", 1).getBoolean("msgswitch"));
        s.run("item settingsave");
        // Saving push settings with nothing chosen is refused.
        assertTrue(saw("tip: 请选择推送设置！"));
        // The chosen field and the separator are saved on the PDF rename row.
        s.run("item btn_field_set");
        s.run("select transfercontainerap invoiceno");
        s.run("click btn_ok");
        s.run("set separator -");
        s.run("item btn_field_save");
        assertEquals("-", Store.get().query("bdm_pdf_download_rename", null).get(0).getString("invoicepdfseparator"));
    }

    @Test
    void amountSplitRowsTakeOrgsAndTheirRuleBack() {
        Session s = start("data setting.json", GRANT, "open bdm_issue_setting", "item amountconfigaddrow",
                "item splitamountsave");
        // A new second row with no org is refused on save.
        assertTrue(saw("tip: 第2行请选择分配组织"));
        s.run("select amountconfig 1");
        s.run("op hssplitrule");
        // Split rules open only for rows that have been saved.
        assertTrue(saw("error: 该分录记录还未保存，请先在含税金额拆分工具栏点击保存"));
        s.run("op amountconfigorgs");
        s.run("select 1");
        s.run("click btnok");
        s.run("item splitamountsave");
        // Choosing the same org on both rows is refused as a duplicate, naming both row numbers.
        assertTrue(saw("tip: 组织上海在第1行和第2行重复"));
        s.run("op amountconfigorgs");
        s.run("select 0");
        s.run("click btnok");
        s.run("item splitamountsave");
        // With a different org, the save stores two config rows.
        assertEquals(2, Store.get().dump("bdm_split_hs_config").size());
        // The numberdigit set in the split rule shows up in row 1 after the rule form closes.
        s.run("op hssplitrule");
        s.run("set numberdigit 2");
        s.run("item save");
        s.run("close");
        assertEquals(2, s.top().getModel().getValue("numberdigit", 1));
        s.run("select amountconfig 0");
        s.run("item amountconfigdeleterow");
        // Deleting row 0 and saving leaves one config row.
        s.run("item splitamountsave");
        assertEquals(1, Store.get().dump("bdm_split_hs_config").size());
    }

    @Test
    void drawerStrategySavesWithinItsRulesAndLoadsBack() {
        Session s = start("data setting.json", "open bdm_drawer_strategy_detail", "set name 新策略", "set orgs 2",
                "set priority 12", "item save");
        // Priority must be an integer from 0 to 9, so 12 is refused.
        assertTrue(saw("tip: 优先级必须为0到9之间的整数"));
        s.run("set priority 1");
        s.run("set drawerstrategy 2");
        s.run("item save");
        // Strategy 2 requires a named drawer.
        assertTrue(saw("tip: 指定开票人必填"));
        s.run("set drawerstrategy 3");
        s.run("set draweredit 王开票");
        s.run("item save");
        // The org already has a strategy at priority 1, so a second one is refused.
        assertTrue(saw("error: 组织上海已经存在优先级为1的开票人策略"));
        s.run("set priority 2");
        s.run("item save");
        DynamicObject saved = Store.get().query("bdm_drawer_strategy", new QFilter("name", "=", "新策略").toArray()).get(0);
        // Priority 2 saves, and drawerstrategy is stored as 3,1,1, starting with the chosen drawer
        // strategy 3.
        assertEquals("3,1,1", saved.getString("drawerstrategy"));
        s.run("open bdm_drawer_strategy_detail id=901L");
        // Opening strategy 901 splits its stored value back into payee 3 and its edit text.
        assertEquals("3", s.top().getModel().getValue("payee"));
        assertEquals("王收款", s.top().getModel().getValue("payeeedit"));
    }

    @Test
    void autoTaskSaveRefusesBlankAndMalformedFields() {
        Session s = start("open bdm_red_confirm_auto_task", "set type 1", "set taxnos 12345",
                "set items[0].confirmtaxno 9131", "item save");
        // All faults are reported together in one message, one per line, and a bad entry tax
        // number is named with its row number.
        assertTrue(saw("refused save: 名称不能为空\n对方纳税人识别号格式有误\n申请方不能为空\n录入日期不能为空\n第1行对方企业税号9131格式有误"));
        s.run("set name 任务");
        s.run("set taxnos 91310000MA1SH0001A");
        s.run("set appliertype 0");
        s.run("set timeperiod 2026-11");
        s.run("set items[0].confirmtaxno 91110000MA1BJ0002B");
        s.run("item save");
        // With every field valid, the task saves one row.
        assertEquals(1, Store.get().dump("bdm_red_confirm_auto_task").size());
    }
}
