/*
 * Drives the mail-scheme list and edit forms through scripted Session commands. Each test checks
 * the rows of the ListView on top, lines recorded by Trace (through saw) and bdm_mail records read
 * back from Store. Play.start loads data.json and logs in as u1 on SH before the test's own lines,
 * so mail.json is loaded on top of that. Each later s.run acts on whatever s.top() is at that
 * moment. Several tests delete or save bdm_mail records directly between steps, so the next
 * command sees the changed store and the order of steps matters.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import standin.Session;
import standin.Store;

class MailSettingTest {

    /**
     * Joins the number column of the top list in row order, so one comparison checks both which
     * schemes are visible and their order; it casts s.top() to ListView and fails with
     * ClassCastException if another form is on top.
     */
    private static String numbers(Session s) {
        return ((ListView) s.top()).getRows().stream().map(row -> row.getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void listShowsPermittedSchemes() {
        Session s = start("data mail.json", "list bdm_mail");
        assertEquals("YZYXSZ01_s,M-OLD,M-DUP", numbers(s));
        // As u1 the list holds three schemes; logging in as u2 and reopening the list shows five,
        // so the visible set depends on the logged-in user.
        s.run("login u2 SH");
        s.run("list bdm_mail");
        assertEquals("YZYXSZ01_s,M-OLD,M-U2,M-DUP,M-BJ", numbers(s));
        // u2 may list schemes but not add one: btn_add records the missing-permission error rather
        // than opening a form.
        s.run("item btn_add");
        assertTrue(saw("error: 无“新增”权限，请联系管理员。"));
    }

    @Test
    void listEnableAndDisableRules() {
        // Enabling row 1 fails because another scheme already covers the enterprise named in the
        // message.
        Session s = start("data mail.json", "list bdm_mail", "select 1", "item btn_enable");
        assertTrue(saw("message: 配置启用失败，\n 【甲+T1】\n已存在邮箱配置，不可重复设置"));
        // Row 0 is the preset scheme, which the list refuses to disable.
        s.run("select 0");
        s.run("item btn_disable");
        assertTrue(saw("tip: 编号YZYXSZ01_s为系统预设方案，不可禁用"));
        // Deleting 605 lets the retried enable succeed; refresh reloads the rows so selection
        // indexes match the store, and the result lands on record 603 as status "1".
        Store.get().delete("bdm_mail", 605);
        s.run("item refresh");
        s.run("select 1");
        s.run("item btn_enable");
        assertEquals("1", Store.get().load("bdm_mail", 603).getString("status"));
        // With 601 deleted, the row at index 0 is 603, as the status check shows; disable asks for
        // confirmation and only the yes answer writes status "0".
        Store.get().delete("bdm_mail", 601);
        s.run("item refresh");
        s.run("select 0");
        s.run("item btn_disable");
        s.run("answer yes");
        assertEquals("0", Store.get().load("bdm_mail", 603).getString("status"));
        s.run("item showallocatedenterprise");
        assertEquals(1, ((ListView) s.top()).getRows().size());
    }

    @Test
    void newSchemeTestsTheServerAndSaves() {
        // A new scheme is given a generated number before the user overrides it.
        Session s = start("data mail.json", "list bdm_mail", "item btn_add");
        assertEquals("YXSZ000001", s.top().getModel().getValue("number"));
        s.run("set number M-NEW");
        // 26 of these characters exceed the 50-byte name limit, so the first save is refused with
        // the length tip.
        s.run("set name " + String.join("", java.util.Collections.nCopies(26, "名")));
        s.run("item btn_save");
        assertTrue(saw("tip: 方案名称不能大于50个字节。"));
        s.run("set name 新方案");
        // btn_epinfos opens an enterprise picker with one row; choosing it and pressing btnok
        // fills the scheme's enterprise.
        s.run("item btn_epinfos");
        assertEquals(1, ((ListView) s.top()).getRows().size());
        s.run("select 0");
        s.run("click btnok");
        s.run("set sendinvoiceoption 1");
        s.run("set username mailer@example.com");
        s.run("set password nope");
        s.run("set serveraddress localhost");
        s.run("set port 3025");
        // Saving with the wrong mail password leaves bdm_mail at five records, so a failed server
        // check against localhost:3025 blocks the save.
        s.run("item btn_save");
        assertTrue(Store.get().dump("bdm_mail").size() == 5);
        // With the right password the save goes through: the new scheme is stored disabled ("0")
        // with one item for enterprise 202, and the session is back on the bdm_mail list.
        s.run("set password secret");
        s.run("item btn_save");
        DynamicObject saved = Store.get().query("bdm_mail", new kd.bos.orm.query.QFilter("number", "=", "M-NEW").toArray()).get(0);
        assertEquals("0", saved.getString("status"));
        assertEquals(202L, saved.getDynamicObjectCollection("items").get(0).getDynamicObject("epinfo").getPkValue());
        assertEquals("bdm_mail", s.top().getFormId());
    }

    @Test
    void existingSchemeIsReadOnlyUntilModified() {
        // Row 0 is enabled, so btn_modify is refused and its form stays read-only.
        Session s = start("data mail.json", "list bdm_mail", "link 0", "item btn_modify");
        assertTrue(saw("tip: 该方案为启用状态，无法进行编辑。"));
        s.run("close");
        // Row 2 opens with name disabled until btn_modify enables it; btn_show then renders a
        // preview into htmlap that contains the sample company text.
        s.run("link 2");
        assertEquals(false, s.top().getState("name", "enable"));
        s.run("item btn_modify");
        assertEquals(true, s.top().getState("name", "enable"));
        s.run("item btn_show");
        assertTrue(String.valueOf(s.top().getState("htmlap", "content")).contains("示例单位"));
    }

    @Test
    void fieldSelectDialogReturnsChosenKeys() {
        // Opens a parent form and then the field dialog as its child, passing the current file
        // name and the map of selectable keys; confirming with nothing selected is refused.
        Session s = start("open bdm_goods_info_group",
                "child bdm_mail_field_setting filename=invoiceno filedMap={\"invoicecode\":\"发票代码\",\"invoiceno\":\"发票号码\"}",
                "select transfercontainerap", "click btn_ok");
        assertTrue(saw("tip: 请至少选择一个字段作为文件名。"));
        // Two selected keys are handed back to the parent's closedCallBack as one comma-joined
        // string in selection order.
        s.run("select transfercontainerap invoicecode,invoiceno");
        s.run("click btn_ok");
        assertTrue(saw("closedCallBack bdm_goods_info_group bdm_mail_field_setting <- invoicecode,invoiceno"));
    }

    @Test
    void saveNamesOnlyThePickedEnterprisesAnotherSchemeHolds() {
        // The new scheme picks enterprises 201 and 202.
        Session s = start("data mail.json", "list bdm_mail", "item btn_add", "set number M-NEW", "set name 新方案",
                "set epinfos 201,202");
        // Record 605 gains an extra item for 203, which the new scheme did not pick; the exact
        // message names only the clashing picked enterprise, so 203 is left out.
        DynamicObject dup = Store.get().load("bdm_mail", 605);
        dup.getDynamicObjectCollection("items").addNew().set("epinfo", 203L);
        Store.get().save(dup);
        s.run("item btn_save");
        assertTrue(saw("tip: 配置失败\n【甲+T1】\n已存在邮箱配置，不可重复设置"));
    }

    @Test
    void editingKeepsTheSchemesOwnAndUnseenEnterprisesAndFieldsAndPreviewsTheCustomBody() {
        // Builds a scheme in code with its own enterprises 202 and 203, a file name and two
        // multifields; saving it gives the primary key used to open the edit form.
        Session s = start("data mail.json");
        DynamicObject mix = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bdm_mail");
        mix.set("number", "M-MIX");
        mix.set("name", "混合");
        mix.set("creater", 11L);
        mix.set("nowfilename", "invoiceno");
        mix.set("multifields", "buyername,invoiceno");
        mix.getDynamicObjectCollection("items").addNew().set("epinfo", 202L);
        mix.getDynamicObjectCollection("items").addNew().set("epinfo", 203L);
        Store.get().save(mix);
        Store.get().delete("bdm_mail", 606);
        s.run("open bdm_mail_setting_add id=" + mix.getPkValue() + "L");
        s.run("item btn_modify");
        // While editing, the enterprise picker lists one row even though the scheme holds two.
        s.run("item btn_epinfos");
        assertEquals(1, ((ListView) s.top()).getRows().size());
        s.run("close");
        // Opening and closing the field chooser without confirming must leave multifields
        // untouched.
        s.run("click choosefield");
        s.run("close");
        // With the custom template option, btn_show previews the typed mailbody, so the content
        // starts with its text.
        s.run("set mailtempoption 1");
        s.run("set mailbody <p>自定义${invoiceno}</p>");
        s.run("item btn_show");
        assertTrue(String.valueOf(s.top().getState("htmlap", "content")).startsWith("<p>自定义"));
        s.run("close");
        // After save, multifields and both enterprises 202 and 203 survive; sorting the keys makes
        // the comparison independent of row order.
        s.run("item btn_save");
        DynamicObject saved = Store.get().load("bdm_mail", mix.getPkValue());
        assertEquals("buyername,invoiceno", saved.getString("multifields"));
        assertEquals("202,203", saved.getDynamicObjectCollection("items").stream()
                .map(item -> String.valueOf(item.getDynamicObject("epinfo").getPkValue())).sorted().collect(Collectors.joining(",")));
    }
}
