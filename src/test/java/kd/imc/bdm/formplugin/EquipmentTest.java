/*
 * Checks the tax device list and form. It covers the activation status refresh when the list opens
 * and the activation of a selected device, with its effect on the org's device tag and default
 * device. It also covers number generation and cabinet options per device type, the save rules for
 * device and terminal numbers, and limit sync from the device service for each device type.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Session;
import standin.Store;

class EquipmentTest {

    @Test
    void listRefreshesLyActivationAndActivates() {
        Session s = start("data device.json", "list bdm_tax_equipment");
        // Merely opening the list already refreshes device 402's authstatus to 1.
        assertEquals("1", Store.get().load("bdm_tax_equipment", 402).getString("authstatus"));
        s.run("select 0");
        // Activating row 0, device 401, sets its authstatus to 1, appends 401 after 399 in org 2's
        // devlist_tag and sets the org's defaultdev.
        s.run("item active");
        assertEquals("1", Store.get().load("bdm_tax_equipment", 401).getString("authstatus"));
        assertEquals("399,401", Store.get().load("bdm_org", 2).getString("devlist_tag"));
        assertEquals("33000000000001", Store.get().load("bdm_org", 2).getString("defaultdev"));
    }

    @Test
    void typeChangeNumbersAndCabinets() {
        Session s = start("data device.json", "open bdm_tax_equipment", "set equipmenttype 3");
        // Type 3 generates a ten-character number of upper-case letters and digits.
        assertTrue(((String) s.top().getModel().getValue("equipmentno")).matches("[A-Z0-9]{10}"));
        // Type 8 clears the generated number and offers the one cabinet in the data.
        s.run("set equipmenttype 8");
        assertEquals("", s.top().getModel().getValue("equipmentno"));
        assertEquals("[CAB-BW-01:百望托管机柜]", String.valueOf(s.top().getState("cabinet", "items")));
        s.run("set equipmenttype 2");
        // Type 2 hides the cabinet field.
        assertEquals(false, s.top().getState("cabinet", "visible"));
    }

    @Test
    void saveChecksNumbersPerType() {
        Session s = start("data device.json", "open bdm_tax_equipment", "set epinfo 201", "set equipmenttype 2",
                "set equipmentno 33000000000002", "item save");
        // For type 2 the number must be 14 digits beginning with 44, so 33000000000002 is refused.
        assertTrue(saw("refused save: 设备编号填写错误，金税盘长度为14位且以44开头"));
        // Type 5 accepts the format, but 33000000000001 is already stored and is refused as a
        // duplicate.
        s.run("set equipmenttype 5");
        s.run("set equipmentno 33000000000001");
        s.run("item save");
        assertTrue(saw("refused save: 设备编号33000000000001已存在"));
        // Type 8 also checks the terminal number for duplicates. T1 is taken, and with T2 a fourth
        // device row is saved.
        s.run("set equipmenttype 8");
        s.run("set equipmentno BW0000000001");
        s.run("set terminalno T1");
        s.run("item save");
        assertTrue(saw("refused save: 终端编号T1已存在"));
        s.run("set terminalno T2");
        s.run("item save");
        assertEquals(4, Store.get().dump("bdm_tax_equipment").size());
    }

    @Test
    void limitsComeFromTheDeviceService() {
        Session s = start("data device.json", "open bdm_tax_equipment 401", "item syncdevlimit");
        // Device 401's sync fills the invoice types and the paper quota from the device service.
        assertEquals("004,007", s.top().getModel().getValue("invoicetypes"));
        assertEquals("100000.00", s.top().getModel().getValue("paperzticketquota"));
        s.run("open bdm_tax_equipment 402");
        s.run("item syncdevlimit");
        // Device 402 gets a different list of types, and device 404's type is not supported for
        // limit sync at all.
        assertEquals("004,026", s.top().getModel().getValue("invoicetypes"));
        s.run("open bdm_tax_equipment 404");
        s.run("item syncdevlimit");
        assertTrue(saw("tip: 暂不支持该类型设备同步限额"));
    }
}
