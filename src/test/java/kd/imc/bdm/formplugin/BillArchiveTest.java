/*
 * Exercises bill archiving. This covers the config form that pairs an original bill entity with a
 * history entity, the scheduled move driven by the config's filter, and the list and manual tool
 * operations that archive bills and revoke them. Most tests load archive.json and then check which
 * ids sit in sim_original_bill and which in bdm_original_bill_his, so a move is proven by presence
 * in one entity and absence from the other.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.imc.bdm.common.util.DateUtils;
import standin.Session;
import standin.Store;

class BillArchiveTest {

    @Test
    void configFillsCombosAndRefusesBadSettings() {
        Session s = start("open bdm_bill_archive_config", "set sentity sim_original_bill", "set tentity bdm_bill_archive_month");
        // Choosing the source and target entities fills the date and month combos from their
        // fields, for example billdate with its caption and data_month.
        assertTrue(String.valueOf(s.top().getState("date_field", "items")).contains("billdate:单据日期"));
        assertTrue(String.valueOf(s.top().getState("month_field", "items")).contains("data_month"));
        // The save checks come in a fixed order: an empty filter is refused first, then a field
        // mismatch between the two entities, then a blank entity.
        s.run("item save");
        assertTrue(saw("tip: 过滤条件不能为空"));
        s.run("filter filtergridap invoiceamount > 100");
        s.run("item save");
        assertTrue(saw("tip: 两个单据字段不一致,不能保存"));
        s.run("set tentity");
        s.run("item save");
        assertTrue(saw("tip: 原始单据和历史单据不能为空"));
        s.run("set tentity bdm_bill_archive_month");
        s.run("set sentity bos_org");
        s.run("filter filtergridap name = x");
        s.run("item save");
        // With bos_org as the source, a single save reports both the separate-database rule and
        // the missing backup configuration.
        assertTrue(saw("tip: 原始单据和历史单据必须在相同分库"));
        assertTrue(saw("tip: 备份单据配置不能为空"));
        s.run("set sentity sim_original_bill");
        s.run("filter filtergridap invoiceamount > 100");
        s.run("set tentity bdm_original_bill_his");
        // The pairing of sim_original_bill and bdm_original_bill_his with a filter saves, and
        // exactly one config row results.
        s.run("item save");
        assertEquals(1, Store.get().dump("bdm_bill_archive_config").size());
    }

    @Test
    void autoTaskMovesFilteredBillsDayByDay() {
        Session s = start("data archive.json", "open bdm_bill_archive_config ARC");
        // Reopening the stored config ARC restores its single filter row.
        assertEquals(1, s.top().<kd.bos.form.control.FilterGrid>getControl("filtergridap").getFilterGridState().getRows().size());
        // The test item runs the move at once. Bill 801 goes to history stamped with its month and
        // its one item row, 803 moves too, and 802 stays in the source.
        s.run("item test");
        DynamicObject moved = Store.get().load("bdm_original_bill_his", 801);
        assertEquals("2026-11", moved.getString("datamonth"));
        assertEquals(1, moved.getDynamicObjectCollection("sim_original_bill_item").size());
        assertNotNull(Store.get().load("bdm_original_bill_his", 803));
        assertNotNull(Store.get().load("sim_original_bill", 802));
        assertNull(Store.get().load("sim_original_bill", 801));
        // last_date must be the day before today. Both sides are formatted to a day so that the
        // time of day plays no part.
        assertEquals(DateUtils.format(DateUtils.addDay(new java.util.Date(), -1)),
                DateUtils.format(Store.get().load("bdm_bill_archive_config", 901).getDate("last_date")));
        // The move records exactly one month row.
        assertEquals(1, Store.get().dump("bdm_bill_archive_month").size());
    }

    @Test
    void listArchiveAndRevokeWithMonthFilter() {
        // Archiving the selected row 1 moves bill 802 and leaves two rows in the source list.
        Session s = start("data archive.json", "list sim_original_bill", "select 1", "item archive");
        assertNotNull(Store.get().load("bdm_original_bill_his", 802));
        assertEquals(2, ((ListView) s.top()).getRows().size());
        s.run("list bdm_original_bill_his");
        // The history list offers a month filter whose range and default come from the archived
        // data.
        assertTrue(saw("filter datamonth 数据月份 [2026-11:2026-11] default [2026-11]"));
        s.run("select 0");
        // Revoking row 0 of the history list brings 802 back to the source entity.
        s.run("item revoke");
        assertNotNull(Store.get().load("sim_original_bill", 802));
        // With config 901 deleted, archiving from the list can find no pairing and reports a
        // configuration error.
        Store.get().delete("bdm_bill_archive_config", 901);
        s.run("list sim_original_bill");
        s.run("select 0");
        s.run("item archive");
        assertTrue(saw("tip: 配置错误，请先检查配置"));
    }

    @Test
    void manualToolMovesTypedIds() {
        Session s = start("data archive.json", "open bdm_bill_archive", "set sentity_key bdm_tips");
        // A source key that has no archive config is refused as soon as it is set.
        assertTrue(saw("tip: 未配置归档单据"));
        s.run("set sentity_key sim_original_bill");
        // Choosing sim_original_bill fills the target key from its config.
        assertEquals("bdm_original_bill_his", s.top().getModel().getValue("tentity_key"));
        s.run("item archive");
        // An empty billid is refused. Ids are read one per line, so "801\n802" archives two bills.
        assertTrue(saw("tip: 归档数据为空"));
        s.top().getModel().setValue("billid", "801\n802");
        s.run("item archive");
        List<String> archived = Store.get().dump("bdm_original_bill_his");
        assertEquals(2, archived.size());
        s.run("set billid 802");
        // Revoking id 802 restores it to the source entity.
        s.run("item revoke");
        assertNotNull(Store.get().load("sim_original_bill", 802));
        s.run("set tentity_key nothing");
        // An unknown target key gives the wrong-archive-bill tip.
        s.run("item archive");
        assertTrue(saw("tip: 归档单据错误"));
    }
}
