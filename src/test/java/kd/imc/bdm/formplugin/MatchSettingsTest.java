/*
 * Exercises the tax-code picker and two matching-setting forms through scripted Session commands,
 * checking model values, view state and recorded Trace lines. Each test starts from data.json and
 * match.json, logged in as u1 on SH.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.FormViewImpl;
import standin.Session;

class MatchSettingsTest {

    @Test
    void markTaxPickerShowsBothListsAndReturnsTheChoice() {
        // With xmmc set, the picker's parent tab control opens on taxtypecode and its list holds
        // one match.
        Session s = start("data match.json", "open bdm_mark_tax_tab orgid=2L xmmc=咨询");
        assertEquals("taxtypecode", ((FormViewImpl) s.top().getParentView()).getState("tabap", "active"));
        assertEquals(1, ((ListView) s.top()).getRows().size());
        // A TOBACCO_LABEL parameter opens a second picker; focus decides which child list is on
        // top, and confirming row 1 of er_taxclasscode_queto returns a map with type "tax" to the
        // parent.
        s.run("open bdm_mark_tax_tab orgid=2L TOBACCO_LABEL=2");
        FormViewImpl picker = (FormViewImpl) s.top().getParentView();
        s.run("focus bdm_goods_quote");
        assertEquals(1, ((ListView) s.top()).getRows().size());
        s.run("focus er_taxclasscode_queto");
        s.run("select 1");
        s.run("click btnok");
        assertEquals("tax", ((Map<?, ?>) picker.getReturnData()).get("type"));
    }

    @Test
    void originalInvoiceMatchingChecksDeviationAndTimeRange() {
        // A percent deviation is rounded to two places, so 100.004 is stored as 100.00, while
        // 100.01 exceeds 100% and is refused.
        Session s = start("data match.json", "open bdm_match_ori_inv_setting", "set deviationtype percent", "set deviation 100.004");
        assertEquals("100.00", s.top().getModel().getValue("deviation").toString());
        s.run("set deviation 100.01");
        assertTrue(saw("error: 百分百不能大于100%"));
        // Setting timerange after starttime clears starttime to null.
        s.run("set starttime 2");
        s.run("set timerange 2");
        assertEquals(null, s.top().getModel().getValue("starttime"));
        // Equal start and end times are refused on save, because the end must be strictly after
        // the start.
        s.run("set starttime 3");
        s.run("set endtime 3");
        s.run("item save");
        assertTrue(saw("refused save: 可匹配原蓝票开票时间范围:结束时间不能小于或等于开始时间"));
    }

    @Test
    void redConfirmMatchingKeepsTaxrateFirstAndChecksTheChoices() {
        // Picking only unit still yields taxrate,unit: taxrate is kept first in matchfields.
        Session s = start("data match.json", "open bdm_match_red_confirm_setting", "click itemmatchconfig",
                "select transfercontainerap unit", "click btnok");
        assertEquals("taxrate,unit", s.top().getModel().getValue("matchfields"));
        assertTrue(String.valueOf(s.top().getModel().getValue("number")).startsWith("MRC-"));
        // With buyer confirmation and the API interface both on, save demands the
        // confirmation-entry date.
        s.run("set buyerconfirm true");
        s.run("set apiinterface true");
        s.run("item save");
        assertTrue(saw("error: 请选择可匹配确认单录入日期"));
    }
}
