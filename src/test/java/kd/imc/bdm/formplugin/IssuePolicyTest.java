/*
 * Tests the forms of the invoice issuing policy. It covers the invoice type rule and the columns
 * its filter offers, and the account chooser keyed by tax number. It also covers business control
 * with its channel rows, org and all-channels guard, and the channel policy, which locks the
 * default rule and numbers its rows on save.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import standin.FormViewImpl;
import standin.Session;
import standin.Store;

class IssuePolicyTest {

    @Test
    void invoiceTypeRuleOffersNamedAndConfiguredFieldsAndKeepsItsFilter() {
        Session s = start("data policy.json", "open bdm_invoice_type_manage", "set number R1", "filter filtergridap billdate > 2026-01-01");
        // The rule's filter grid refuses billdate because it is not among its columns.
        assertTrue(saw("exception: IllegalArgumentException: billdate > is not among the filter grid's columns"));
        // A jqbh condition and a billno condition are saved with R1 and come back on reopening,
        // and the columns include the buyer tax number caption.
        s.run("filter filtergridap jqbh like 66%");
        s.run("filter filtergridap billno = SO1");
        s.run("item save");
        s.run("close");
        s.run("open bdm_invoice_type_manage R1");
        FilterGrid grid = s.top().getControl("filtergridap");
        assertEquals(2, grid.getFilterGridState().getRows().size());
        assertTrue(grid.getFilterColumns().stream().anyMatch(c -> "购方税号".equals(c.get("fieldCaption"))));
    }

    @Test
    void accountChooserListsTheTaxNosAccountsAndReturnsTheChosenOne() {
        Session s = start("data policy.json", "open bdm_choose_account_dialog taxNo=9111", "close",
                "open bdm_choose_account_dialog taxNo=91310000MA1SH0001A");
        // A tax number with no accounts gives a tip, and a configured tax number lists its
        // accounts.
        assertTrue(saw("tip: 税号未配置电子税局账号"));
        FormViewImpl chooser = s.top();
        s.run("select entryentity 1");
        s.run("click btnok");
        // Returning row 1 puts that account's drawer in the chooser's return data.
        assertEquals("李", ((Map<?, ?>) chooser.getReturnData()).get("drawer"));
    }

    @Test
    void bizControlTakesTheOrgFillsChannelRowsAndGuardsAllChannels() {
        Session s = start("data policy.json", "open bdm_biz_control");
        // The form takes the current org, pk 2, as useorg.
        assertEquals(2L, ((DynamicObject) s.top().getModel().getValue("useorg")).getPkValue());
        // A new channel row takes account A1 from the chooser.
        s.run("item newentry");
        s.run("click account");
        s.run("select entryentity 0");
        s.run("click btnok");
        assertEquals("A1", s.top().getModel().getValue("account", 0));
        s.run("set channelenable true");
        // All-channels cannot be switched on while a channel row is filled.
        assertTrue(saw("tip: 已填开票通道，不可选择‘全部通道可用’"));
        // Changing the row's channel type clears its account.
        s.run("set entrychannel[0].channeltype 2");
        assertEquals(null, s.top().getModel().getValue("account", 0));
        // After the org switches to HQ, which has no enterprise configured, the account chooser is
        // refused.
        s.run("set org HQ");
        s.run("click account");
        assertTrue(saw("tip: 组织还未配置企业"));
    }

    @Test
    void channelPolicyLocksTheDefaultRuleAndNumbersRows() {
        Session s = start("data policy.json", "open bdm_issue_channel_policy 0001");
        // Rule 0001 is the default rule and opens without a save button.
        assertEquals(false, s.top().getState("bar_save", "visible"));
        s.run("open bdm_issue_channel_policy");
        s.run("set number 0002");
        // Rows are added, one is moved up and row 0 is deleted. The save must leave RULE001 first
        // with priority 1, its rulenumber filled from the rule name, and the other row at priority
        // 2.
        s.run("item new");
        s.run("set item[0].rulename RULE001");
        s.run("item new");
        s.run("item moveentryup");
        s.run("item new");
        s.run("select item 0");
        s.run("item delete");
        s.run("item bar_save");
        DynamicObject saved = Store.get().query("bdm_issue_channel_policy", new QFilter("number", "=", "0002").toArray()).get(0);
        assertEquals(1, saved.getDynamicObjectCollection("item").get(0).getInt("priority"));
        assertEquals("RULE001", saved.getDynamicObjectCollection("item").get(0).getString("rulenumber"));
        assertEquals(2, saved.getDynamicObjectCollection("item").get(1).getInt("priority"));
    }
}
