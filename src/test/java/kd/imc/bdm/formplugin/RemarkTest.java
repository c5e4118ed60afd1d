/*
 * Drives the bdm_remark list and form over the data in remark.json, checking what the user is told
 * and what ends up in the store. Each test starts its own session and then issues further
 * commands, whose order matters: a row must be selected before delete takes effect, and the field
 * dialog must be confirmed before the alias grid has rows. Assertions read either the top form's
 * model or the store's tables bdm_remark and bdm_remark_select.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.Session;
import standin.Store;

class RemarkTest {

    @Test
    void listShowsTheOrgsRulesAndDeletesThemWithTheirFields() {
        Session s = start("data remark.json", "list bdm_remark", "item remarkdelete");
        // Delete with no row selected only warns (please select the remarks to delete), so the one
        // listed rule is still there.
        assertTrue(saw("tip: 请选择要删除的备注"));
        assertEquals(1, ((ListView) s.top()).getRows().size());
        s.run("select 0");
        s.run("item remarkdelete");
        s.run("answer yes");
        // Answering yes removes record 901 and every bdm_remark_select row; the second table
        // ending empty shows the picked fields go with their rule.
        assertEquals(null, Store.get().load("bdm_remark", 901));
        assertEquals(0, Store.get().dump("bdm_remark_select").size());
    }

    @Test
    void ruleNeedsAConditionLimitsOperatorsAndSavesPickedFields() {
        Session s = start("data remark.json", "open bdm_remark", "item btn_save");
        assertTrue(saw("tip: 请按要求填写\"启动条件\"。至少设置一条过滤条件。"));
        s.run("filter filtergridap operator.number = OP-HQ");
        // OP-HQ is refused because the operator F7 list does not offer it, so the filter is set
        // again with OP-SH.
        assertTrue(saw("exception: IllegalArgumentException: OP-HQ is not among the rows the F7 list of operator offers"));
        s.run("filter filtergridap operator.number = OP-SH");
        s.run("item btn_field_set");
        s.run("select transfercontainerap buyername");
        s.run("click btn_ok");
        s.run("set entryentity[0].selected 1");
        s.run("click btnok");
        s.run("set separator /");
        // showname follows the ticked alias: picking buyername and ticking it gives 购方名称.
        assertEquals("购方名称", s.top().getModel().getValue("showname"));
        s.run("set remarktype 1");
        // Type 1 gives the fixed rule goodsname,num; the test sets type 0 again before saving.
        assertEquals("goodsname,num", s.top().getModel().getValue("namerule"));
        s.run("set remarktype 0");
        s.run("item btn_save");
        assertEquals(2, Store.get().dump("bdm_remark_select").size());
    }

    @Test
    void aliasDialogPutsSavedAliasesFirst() {
        Session s = start("data remark.json", "open bdm_remark 901", "item btn_field_set", "select transfercontainerap goodsname,num",
                "click btn_ok");
        // Reopening rule 901 and picking goodsname,num lists their saved aliases 品名 and 数量 as rows
        // 0 and 1, with row 0 already ticked.
        assertEquals("品名", s.top().getModel().getValue("selectalias", 0));
        assertEquals("1", s.top().getModel().getValue("selected", 0));
        assertEquals("数量", s.top().getModel().getValue("selectalias", 1));
    }

    @Test
    void aSpaceSeparatorJoinsTheShownFieldsWithASpace() {
        Session s = start("data remark.json", "open bdm_remark");
        // With a space separator, a new form shows its captions joined by one space.
        assertEquals("单据编号 开票金额", s.top().getModel().getValue("showname"));
    }
}
