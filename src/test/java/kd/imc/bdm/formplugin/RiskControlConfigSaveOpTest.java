/*
 * Checks the save operation of bdm_risk_control_config: what happens when a new record's number is
 * already taken, and the rule that a compare range must rise. The count of records in the store
 * tells whether each save went through.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Session;
import standin.Store;

class RiskControlConfigSaveOpTest {

    @Test
    void takenNumberOfANewRecordIsReplaced() {
        // FK001 is already taken, so the new record's number is replaced by FK plus 17 digits, and
        // a second save keeps that number.
        Session s = start("open bdm_risk_control_config", "set number FK001", "item bar_save");
        String number = (String) s.top().getModel().getValue("number");
        assertNotEquals("FK001", number);
        assertTrue(number.matches("FK\\d{17}"));
        assertEquals(2, Store.get().dump("bdm_risk_control_config").size());
        s.run("item bar_save");
        assertEquals(number, s.top().getModel().getValue("number"));
    }

    @Test
    void antiReplayRangeMustRise() {
        Session s = start("open bdm_risk_control_config", "set number FK900", "set scopestartvalue 3",
                "set scopeendvalue 3", "item bar_save");
        // Start 3 and end 3 is refused because the start must be below the end, so the count stays
        // at one.
        assertTrue(saw("refused save: 对比数据范围的起始值必须小于结束值"));
        assertEquals(1, Store.get().dump("bdm_risk_control_config").size());
        // After the type is switched to buyerBlackList, the same values save, so the range check
        // does not stop this type.
        s.run("set type buyerBlackList");
        s.run("item bar_save");
        assertEquals(2, Store.get().dump("bdm_risk_control_config").size());
    }
}
