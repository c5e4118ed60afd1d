/*
 * Covers the customs declaration key form and its list, the remark field configuration, and the
 * invoice field picker used by the mail scheme. The verify tests follow the validation flag: 1
 * after a failed check, 0 after the secret key is edited and 2 after a successful check. They also
 * check that keys verified for one org fail on tax number under another.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Session;
import standin.Store;
import standin.Trace;

class CustomsTest {

    @Test
    void declarationFormVerifiesAgainstTheApi() {
        Session s = start("data customs.json", "login u1 GZ", "open bdm_customs_declaration");
        // Logging in under GZ fills the name from that org.
        assertEquals("广州公司", s.top().getModel().getValue("name"));
        s.run("set appkey APPKEY-SH-001");
        s.run("set secretkey wrong");
        s.run("item verify");
        assertTrue(saw("error: 验证失败"));
        assertEquals("1", s.top().getModel().getValue("validation"));
        // Editing the secret key resets validation to 0 until it is verified again.
        s.run("set secretkey secret-sh-001");
        assertEquals("0", s.top().getModel().getValue("validation"));
        s.run("item verify");
        assertEquals("2", s.top().getModel().getValue("validation"));
        // Switching useorg to HQ refreshes the name, and the keys checked for the other org now
        // fail on tax number.
        s.run("set useorg HQ");
        assertEquals("北京公司", s.top().getModel().getValue("name"));
        s.run("item verify");
        assertTrue(saw("error: 验证失败，税号不匹配"));
        // Clearing useorg must not leave any exception line in the trace.
        s.run("set useorg");
        assertTrue(Trace.lines().stream().noneMatch(line -> line.startsWith("exception")));
    }

    @Test
    void listVerifyOperationSavesEachOutcome() {
        Session s = start("data customs.json", "list bdm_customs_declaration", "select 0,1", "item verify");
        // Each selected declaration is verified and its own result saved: 701 passes with 2, while
        // 702 fails with 1 and is reported as refused under its bill number.
        assertEquals("2", Store.get().load("bdm_customs_declaration", 701).getString("validation"));
        assertEquals("1", Store.get().load("bdm_customs_declaration", 702).getString("validation"));
        assertTrue(saw("refused verify: CD-BAD：验证失败"));
    }

    @Test
    void remarkConfigSavesAliasesPerField() {
        Session s = start("data customs.json", "open bdm_customs_config 901", "click fieldsettingbtn",
                "select transfercontainerap ieport,billno", "click btnok");
        // Picking ieport and billno creates one entry row per field, each with the field's caption
        // prefilled as its alias.
        assertEquals("口岸", s.top().getModel().getValue("selectalias", 0));
        assertEquals("单据编号", s.top().getModel().getValue("selectalias", 1));
        // An edited alias survives OK. remarkselectkeys keeps the fields in the order picked, and
        // saving writes one remark row per field.
        s.run("set entryentity[1].selectalias 编号");
        s.run("click btnok");
        assertEquals("ieport,billno", s.top().getModel().getValue("remarkselectkeys"));
        s.run("item bar_save");
        assertEquals(2, Store.get().dump("bdm_customs_select_remark").size());
        assertTrue(Store.get().dump("bdm_customs_select_remark").toString().contains("selectalias=编号"));
    }

    @Test
    void invoiceFieldPickerReturnsKeysToTheMailScheme() {
        Session s = start("open bdm_mail_setting_add", "click choosefield", "click btnok");
        // OK with nothing picked simply returns to the mail setting form.
        assertEquals("bdm_mail_setting_add", s.top().getFormId());
        s.run("click choosefield");
        s.run("select transfercontainerap invoiceno,fileurl");
        s.run("click btnok");
        // Picked keys come back joined by commas, and the label shows their captions joined by an
        // underscore.
        assertEquals("invoiceno,fileurl", s.top().getModel().getValue("remarkselectkeys"));
        assertEquals("发票号码_ofd文件下载地址", s.top().getState("labelap1", "text"));
    }
}
