/*
 * Tests bdm_sms_setting over the data in sms.json: submitting from the list, the gateway's later
 * decision, and the form's duplicate checks before a save can be submitted. The helper status
 * reads billstatus straight from the store, so the assertions see what was saved rather than the
 * form's model.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Session;
import standin.Store;

class SmsSettingTest {

    /**
     * A missing id makes load give null, so getString would then throw.
     */
    private static String status(long id) {
        return Store.get().load("bdm_sms_setting", id).getString("billstatus");
    }

    @Test
    void listSubmitsAndReadsTheGatewaysDecision() {
        Session s = start("data sms.json", "list bdm_sms_setting", "item submit_audit");
        assertTrue(saw("message: 请先勾选短信配置"));
        s.run("select 0,1,2");
        s.run("item submit_audit");
        // Submitting sets the selected records to B; reloading the list applies the gateway's
        // decision, 901 to C and 902 and 903 to D.
        assertEquals("B", status(901));
        s.run("list bdm_sms_setting");
        assertEquals("C", status(901));
        assertEquals("D", status(902));
        DynamicObject unsigned = Store.get().load("bdm_sms_setting", 903);
        assertEquals("D", unsigned.getString("billstatus"));
        // Record 903 is refused with the reason that the signature must be 2 to 16 characters.
        assertEquals("短信签名须为2至16个字", unsigned.getString("failreason"));
        s.run("select 0");
        s.run("item submit_audit");
        // Row 0, bill S1, is already approved, so a second submit is blocked.
        assertTrue(saw("message: 单据编号:S1,审核状态是:审核通过\n不能继续提交审批!"));
    }

    @Test
    void formSaveChecksThenSubmits() {
        Session s = start("data sms.json", "open bdm_sms_setting", "set billno S1", "set name 新", "set formworkcontent 【示例】新模板",
                "item bar_save");
        // Save checks the number first, then name together with priority; each clash stops the
        // save with its own tip.
        assertTrue(saw("tip: 存在相同的\"编号\"，请勿提交"));
        s.run("set billno S9");
        s.run("set name 通知");
        s.run("item bar_save");
        assertTrue(saw("tip: 存在相同的\"方案名称\"和\"优先级\"，请勿提交"));
        s.run("set priority 5");
        s.run("filter filtercontrol buyername = 甲");
        s.run("item bar_save");
        // A successful save shows the submit button, and submitting hides it again.
        assertEquals(true, s.top().getState("submit_audit", "visible"));
        s.run("item submit_audit");
        assertEquals(false, s.top().getState("submit_audit", "visible"));
        s.run("close");
        s.run("open bdm_sms_setting S9");
        // Reopened by bill number S9, the record is approved and still has its one filter row.
        assertEquals("C", s.top().getModel().getValue("billstatus"));
        assertEquals(1, s.top().<kd.bos.form.control.FilterGrid>getControl("filtercontrol").getFilterGridState().getRows().size());
    }
}
