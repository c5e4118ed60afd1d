/*
 * Checks the merge-rule form, its field pickers and its list through scripted Session commands. It
 * asserts on model values, picker node lists, Trace lines, config values and Store records. Each
 * test starts from data.json and merge.json, logged in as u1 on SH.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TransferContainer;
import kd.imc.bdm.common.util.ImcConfigUtil;
import standin.Session;
import standin.Store;

class MergeRuleTest {

    @Test
    void newRuleTakesDefaultsPickedFieldsAndDeviationRule() {
        // A new rule opens with a default item merge key of five fields.
        Session s = start("data merge.json", "open bdm_merge_rule_strategy");
        assertEquals("specification,unit,price,policylogo,policycontants", s.top().getModel().getValue("itemmergekey"));
        // Picking goodscode writes its display name into itemmergename.
        s.run("click itemconfig");
        s.run("select transfercontainerap goodscode");
        s.run("click btnok");
        assertEquals("商品编码", s.top().getModel().getValue("itemmergename"));
        // Choosing deviation rule 2 forces deviationrewriterule to "1".
        s.run("set deviationrule 2");
        assertEquals("1", s.top().getModel().getValue("deviationrewriterule"));
    }

    @Test
    void fieldPickerOffersConfiguredFieldsAndChecksTheChoice() {
        // The item picker offers configured fields, including an extension field.
        Session s = start("data merge.json", "open bdm_merge_rule_strategy", "click itemconfig");
        assertTrue(String.valueOf(s.top().getState("transfercontainerap", "nodes")).contains("extrafield:扩展字段"));
        s.run("close");
        // clearconfig reopens the picker with exactly these four nodes in this order.
        s.run("click clearconfig");
        assertEquals("[specification:规格型号, unit:单位, num:数量, price:单价]",
                String.valueOf(s.top().getState("transfercontainerap", "nodes")));
        // Picking price without num is refused, since quantity and unit price must be chosen
        // together.
        s.run("select transfercontainerap price");
        s.run("click btnok");
        assertTrue(saw("tip: 请选择【数量】/【单价】，数量和单价同时显示同时不显示"));
        // Opened as a split picker with no preselection, confirming an empty choice is refused,
        // and its nodes include goodsname.
        s.run("child bdm_merge_field_config isBill=false isSplit=true selectFields=");
        s.run("select transfercontainerap");
        s.run("click btnok");
        assertTrue(saw("tip: 至少选择一个合并字段"));
        assertTrue(String.valueOf(s.top().getState("transfercontainerap", "nodes")).contains("goodsname:商品名称"));
    }

    @Test
    void billFieldPickerRefusesMoreThanTwentyFields() {
        // Twenty-one header fields are picked, one over the limit of twenty, so confirm is
        // refused.
        start("data merge.json", "open bdm_merge_rule_strategy", "click headconfig", "select transfercontainerap "
                + "auditor,auditdate,currency,exchangedate,exchangerate,specialtype,payee,reviewer,salesorgbase,settlementorgbase,"
                + "capitalorgbase,contractdate,purchasername,purchasercontact,purchaserphone,suppliername,suppliercontact,"
                + "supplierphone,textfield1,textfield2,textfield3", "click btnok");
        assertTrue(saw("tip: 最多只能选择20个合并字段"));
    }

    @Test
    void listUpgradesOnceAndGuardsTheDefaultRule() {
        // Opening the list records merge_rule/update as "1" and sets the default rule's
        // ctrlstrategy to "5".
        Session s = start("data merge.json", "list bdm_merge_rule_strategy");
        assertEquals("1", ImcConfigUtil.getValue("merge_rule", "update"));
        assertEquals("5", Store.get().load("bdm_merge_rule_strategy", 1610822718469790720L).getString("ctrlstrategy"));
        // Row 0 is the default rule, whose control strategy may not be changed.
        s.run("select 0");
        s.run("item bdctrlchange");
        assertTrue(saw("error: 默认规则不允许变更管控策略。"));
    }

    @Test
    void savingAnExistingRuleLogsTheChangedFields() {
        // Saving an edited rule writes an operation log naming the rule number and each changed
        // field with its old and new value.
        Session s = start("data merge.json", "open bdm_merge_rule_strategy R3", "set name 规则三改", "item save");
        assertTrue(Store.get().dump("bos_log_operation").get(0).contains("规则编号[R3]修改：[名称:规则三->规则三改]"));
    }

    @Test
    void disableRefusesEveryRuleAScheme() {
        // Disabling three rows refuses each one a scheme uses, one message line per scheme, yet
        // still disables the rest: 902 stays "1" while 903 becomes "0".
        start("data merge.json", "list bdm_merge_rule_strategy", "select 1,2,3", "item disable");
        assertTrue(saw("refused disable: 当前规则已经被方案：方案一使用，不能禁用\n当前规则已经被方案：方案二使用，不能禁用"));
        assertEquals("1", Store.get().load("bdm_merge_rule_strategy", 902).getString("enable"));
        assertEquals("0", Store.get().load("bdm_merge_rule_strategy", 903).getString("enable"));
    }
}
