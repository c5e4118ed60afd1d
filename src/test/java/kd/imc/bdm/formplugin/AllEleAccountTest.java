/*
 * Drives the electronic invoice account list and form through scripted Session commands, then
 * checks the prompts shown, the rows in Store and the calls recorded on InvoiceCloud. Each test
 * builds its own session with start, mostly from allele.json, and sends further commands with run.
 * saw tests the prefixed messages shown so far, such as tip:, error: and log:. Store.get() and the
 * static InvoiceCloud collections are read after the actions to confirm what was written or sent.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.CacheHelper;
import standin.FormViewImpl;
import standin.InvoiceCloud;
import standin.Session;
import standin.Store;

class AllEleAccountTest {

    @Test
    void activationCodeIsRefusedAndLogged() {
        // Pressing OK before any code is entered must stop at a prompt, before any check runs.
        Session s = start("data allele.json", "list bdm_einvoice_account", "item importcode", "click btnok");
        assertTrue(saw("tip: 请先输入激活码。"));
        // With a code entered, OK asks for confirmation, and answering yes runs the check, which
        // fails on this data.
        s.run("set code CODE-1");
        s.run("click btnok");
        s.run("answer yes");
        assertTrue(saw("error: 激活码校验失败：激活码无效或已过期"));
        // The failed attempt must add exactly one operation log row, and the enterprise base-info
        // count must stay at three.
        assertEquals(1, Store.get().dump("bos_log_operation").size());
        assertTrue(Store.get().dump("bdm_enterprise_baseinfo").size() == 3);
        s.run("click btnok");
        // Holding the activecode_activetenant lock before confirming makes the next attempt report
        // that another user is using the code, instead of checking it again.
        s.run("lock activecode_activetenant");
        s.run("answer yes");
        assertTrue(saw("tip: 当前激活码正在被其他用户使用，请稍后再试。"));
    }

    @Test
    void listShowsPermittedAccountsAndGuardsItsItems() {
        Session s = start("data allele.json", "list bdm_einvoice_account");
        ListView list = (ListView) s.top();
        // Only one account row, with tax number TAX-SH, should be visible to the session's user.
        assertEquals(1, list.getRows().size());
        assertEquals("TAX-SH", list.getRows().get(0).getString("taxno"));
        // Update with no selection goes to the tenant authorisation check, which fails on this
        // data.
        s.run("item update");
        assertTrue(saw("error: 租户授权校验失败：授权无效或已过期"));
        // With nothing selected, assign_lower_level leaves the account list on top. After row 0 is
        // selected, it opens a form whose orgId custom parameter is the row's org, 2L.
        s.run("item assign_lower_level");
        assertEquals("bdm_einvoice_account", s.top().getFormId());
        s.run("select 0");
        s.run("item assign_lower_level");
        assertEquals(2L, s.top().getFormShowParameter().getCustomParams().get("orgId"));
    }

    @Test
    void updateNeedsStoredAuthorisation() {
        // Without the data file no activation code is stored, so update stops at the import prompt
        // and the update task logs its noClientInfo key.
        Session s = start("list bdm_einvoice_account", "item update");
        assertTrue(saw("tip: 请先导入激活码"));
        s.run("task kd.imc.bdm.formplugin.taskplan.AllEleAccountUpdateTask");
        assertTrue(saw("log: AllEleAccountUpdateTask: AllEleAccountUpdateTask:noClientInfo"));
    }

    @Test
    void upgradeMailsTheChosenEnterprises() {
        // The upgrade item opens a chooser listing one enterprise. OK there leads to a mail entry
        // form, and OK on that form sends one authorisation mail.
        Session s = start("data allele.json", "list bdm_einvoice_account", "item upgrade");
        assertEquals(1, ((ListView) s.top()).getRows().size());
        s.run("select 0");
        s.run("click btnok");
        s.run("set email ep@example.com");
        s.run("click btnok");
        assertEquals("bdm_tips", s.top().getFormId());
        assertEquals(1, InvoiceCloud.AUTH_EMAILS.size());
        // The mail carries the chosen tax number TAX-NEW as a one-element JSON array, and
        // enterprise 203 is marked isallsendemail true.
        assertEquals("[\"TAX-NEW\"]", InvoiceCloud.AUTH_EMAILS.get(0).getJSONArray("taxNos").toJSONString());
        assertEquals(true, Store.get().load("bdm_enterprise_baseinfo", 203).get("isallsendemail"));
    }

    @Test
    void accountFormStatusEnableAndDefaults() {
        Session s = start("data allele.json", "open bdm_einvoice_account 301");
        FormViewImpl form = s.top();
        // The state recorded for the third operation column's hidden setting lists login and auth,
        // and the first entry's loginstatus reads 0.
        assertEquals("[login, auth]", String.valueOf(form.getState("entryentity", "operationcolumnap[2] hidden")));
        assertEquals("0", form.getModel().getValue("loginstatus", 0));
        s.run("select entryentity 0");
        s.run("item disabled");
        // Row 0 is the default account, so disabling it is refused.
        assertTrue(saw("error: 默认账号不能被禁用"));
        s.run("select entryentity 2");
        s.run("item enabled");
        // Enabling row 2 reaches the stored account at once, with no save, and its isenable
        // becomes 1.
        assertEquals("1", Store.get().load("bdm_einvoice_account", 301).getDynamicObjectCollection("entryentity").get(2).get("isenable"));
        s.run("set entryentity[2].isdefault 1");
        s.run("set entryentity[2].defaultbusiness 1");
        s.run("item save");
        // A second default whose defaultbusiness is 1 breaks the rule that only one default
        // account may cover invoicing, so save is refused. With 2 it saves, and InvoiceCloud then
        // holds A1 under OU1/1 and A3 under OU1/2.
        assertTrue(saw("error: 默认业务包含开票管理的默认账号只能有1个"));
        s.run("set entryentity[2].defaultbusiness 2");
        s.run("item save");
        assertEquals("A1", InvoiceCloud.DEFAULT_ACCOUNTS.get("OU1/1"));
        assertEquals("A3", InvoiceCloud.DEFAULT_ACCOUNTS.get("OU1/2"));
    }

    @Test
    void loginThroughTheTaxBureauPage() {
        Session s = start("data allele.json", "open bdm_einvoice_account 301", "select entryentity 1", "op login");
        FormViewImpl page = s.top();
        // The login operation on entry 1 opens a page whose operationType custom parameter is 2.
        assertEquals("2", page.getFormShowParameter().getCustomParam("operationType"));
        s.run("callback loginCheck");
        s.run("callback loginCheck");
        s.run("callback loginCheck");
        // Three loginCheck callbacks leave the tax login page open on top.
        assertEquals("bdm_tax_login", s.top().getFormId());
        DynamicObject cloudUrl = Store.get().query("invsm_param_configuration", new QFilter("config_key", "=", "cloud_url").toArray()).get(0);
        String address = cloudUrl.getString("config_value");
        // Blanking the cloud_url configuration value makes the next loginCheck leave no cache
        // entry under the page id.
        cloudUrl.set("config_value", "");
        Store.get().save(cloudUrl);
        s.run("callback loginCheck");
        assertNull(CacheHelper.get(page.getPageId()));
        // With the address restored and the iframe browsed, two more callbacks close the page and
        // set entry 1's loginstatus to 1.
        cloudUrl.set("config_value", address);
        Store.get().save(cloudUrl);
        s.run("browse iframeap");
        s.run("callback loginCheck");
        s.run("callback loginCheck");
        assertTrue(page.isClosed());
        assertEquals("1", s.top().getModel().getValue("loginstatus", 1));
        s.run("close");
        // Reopening account 301 still shows loginstatus 1, so the status was stored and not only
        // held on the form.
        s.run("open bdm_einvoice_account 301");
        assertEquals("1", s.top().getModel().getValue("loginstatus", 1));
    }

    @Test
    void accountPageByTaxNumber() {
        Session s = start("data allele.json", "open bdm_einvoice_login taxno=TAX-SH");
        // Opening the login form by tax number loads account 301, and an unknown tax number gives
        // a tax number error.
        assertEquals(301L, s.top().getModel().getDataEntity().getPkValue());
        s.run("open bdm_einvoice_login taxno=NONE");
        assertTrue(saw("error: 税号错误"));
    }
}
