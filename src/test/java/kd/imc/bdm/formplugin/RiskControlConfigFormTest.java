/*
 * Exercises the bdm_risk_control_config form: the defaults of a new record, how the chosen type
 * and range drive the offered range items, the filter columns and the compare-field picker, and
 * the blacklist checks before save. Each test opens a fresh session and chains commands, and later
 * commands depend on earlier ones; for instance, the filter columns are read only after a range is
 * set. A saved record is found again through the store and reopened to show that its filter was
 * kept.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import standin.Session;
import standin.Store;

class RiskControlConfigFormTest {

    @Test
    void newRecordTypeAndRangeSetDefaultsItemsAndFilterColumns() {
        Session s = start("open bdm_risk_control_config", "click headsettingbtn");
        // Head settings refuse to open until a range is chosen.
        assertTrue(saw("error: 请先选择管控范围！"));
        // A new record gets org 2 as its creator and a number starting with FK.
        assertEquals(2L, ((DynamicObject) s.top().getModel().getValue("createorg")).getPkValue());
        assertTrue(String.valueOf(s.top().getModel().getValue("number")).startsWith("FK"));
        s.run("set type buyerBlackList");
        // With type buyerBlackList, the range combo offers only sim_original_bill.
        assertEquals("[sim_original_bill:开票申请单]", String.valueOf(s.top().getState("range", "items")));
        s.run("set range sim_original_bill");
        List<Map<String, Object>> columns = s.top().<FilterGrid>getControl("filtercontrol").getFilterColumns();
        assertTrue(columns.stream().anyMatch(column -> "组织编码".equals(column.get("fieldCaption"))));
        // Setting the range yields eight filter columns, one of them captioned 组织编码.
        assertEquals(8, columns.size());
        s.run("set scopeunit day");
        // Unit day labels the range start 天.
        assertEquals("天", s.top().getState("scopestartlabel", "text"));
    }

    @Test
    void compareFieldsArePickedFromTheRangesItems() {
        Session s = start("open bdm_risk_control_config", "set range sim_vatinvoice", "click itemsettingbtn");
        // The picker tree lists the fields of range sim_vatinvoice as key:caption nodes.
        assertTrue(String.valueOf(s.top().getState("transfercontainerap", "nodes")).contains("taxamount:税额"));
        s.run("select transfercontainerap taxrate");
        s.run("click btnok");
        assertEquals("taxrate", s.top().getModel().getValue("itemselectkeys"));
        // The picked key is stored bare, while its name gets a leading underscore: taxrate becomes
        // _税率.
        assertEquals("_税率", s.top().getModel().getValue("itemselectnames"));
        // Reopening the picker and confirming without changes keeps the earlier pick unchanged
        // rather than clearing or repeating it.
        s.run("click itemsettingbtn");
        s.run("click btnok");
        assertEquals("taxrate", s.top().getModel().getValue("itemselectkeys"));
        assertEquals("_税率", s.top().getModel().getValue("itemselectnames"));
    }

    @Test
    void blacklistMustBeValidBeforeSaveAndTheFilterComesBack() {
        Session s = start("open bdm_risk_control_config", "set type buyerBlackList", "set range sim_original_bill",
                "set blackentity[0].epname 甲", "set blackentity[0].taxno T1", "set blackentity[1].epname 甲",
                "set blackentity[1].taxno T1", "item bar_save");
        // Row 2 repeats row 1's tax number and name, so save stops with a duplicate message naming
        // row 2.
        assertTrue(saw("error: 购方黑名单自定义数据源中第2行企业税号【T1】与企业名称【甲】重复，请检查。"));
        s.run("set blackentity[1].taxno T2");
        s.run("filter filtercontrol buyername = 乙");
        s.run("item bar_save");
        // The saved record is looked up by its type because the test has no id for it.
        DynamicObject saved = Store.get().query("bdm_risk_control_config", new QFilter("type", "=", "buyerBlackList").toArray()).get(0);
        s.run("close");
        s.run("open bdm_risk_control_config " + saved.getPkValue());
        // Reopened by id, the form shows the one filter row set before save.
        assertEquals(1, s.top().<FilterGrid>getControl("filtercontrol").getFilterGridState().getRows().size());
    }
}
