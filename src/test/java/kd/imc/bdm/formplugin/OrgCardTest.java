/*
 * Covers the org card, the seller-address dialog and the enterprise-binding form through scripted
 * Session commands. Assertions read model values, Trace lines and records in Store. Some also read
 * the LeqiPlatform and InvoiceCloud collections, which show what was sent outward. Each test
 * starts from data.json and org.json, logged in as u1 on SH.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.InvoiceCloud;
import standin.LeqiPlatform;
import standin.Session;
import standin.Store;
import standin.Trace;

class OrgCardTest {

    @Test
    void cardShowsOrgAndFixesTheDefaultAddress() {
        // Opening org 2 marks seller address 501 as default (ischeck "1") and gives row 1's
        // filter_tag an empty filterRow JSON.
        Session s = start("data org.json", "open bdm_org_edit orgId=2");
        assertEquals("上海", s.top().getModel().getValue("name"));
        assertEquals("上海", Store.get().load("bdm_org", 2).getString("name"));
        assertEquals("1", Store.get().load("sim_invoice_setting", 501).getString("ischeck"));
        assertEquals("{\"filterRow\":[]}", s.top().getModel().getValue("filter_tag", 1));
    }

    @Test
    void sellerAddressDialogChecksAndKeepsTheDefaultChoice() {
        // 51 characters count as 102 under the two-per-character rule in the message, over the
        // limit of 100, so confirm is refused.
        Session s = start("data org.json", "open sim_invoice_setting_v1 taxno=GZ-TAX", "set invoiceaddr "
                + String.join("", java.util.Collections.nCopies(51, "址")), "click btnok");
        assertTrue(saw("error: 地址电话长度不能超过100（一个汉字2个字符长度）"));
        s.run("set invoiceaddr 广州地址");
        // The first address for GZ-TAX marked default is saved with ischeck "1".
        s.run("set ischeck true");
        s.run("click btnok");
        DynamicObject saved = Store.get().query("sim_invoice_setting", new kd.bos.orm.query.QFilter("taxno", "=", "GZ-TAX").toArray()).get(0);
        assertEquals("1", saved.getString("ischeck"));
        // Marking a second address default asks for confirmation; yes clears ischeck on the
        // earlier one.
        s.run("open sim_invoice_setting_v1 taxno=GZ-TAX");
        s.run("set ischeck true");
        s.run("click btnok");
        s.run("answer yes");
        assertEquals("0", Store.get().load("sim_invoice_setting", saved.getPkValue()).getString("ischeck"));
    }

    @Test
    void saveChecksTheLeqiIdAndRequestsCa() {
        // Channel 2 with a wrong secret is refused, and leqiid stays empty in the store.
        Session s = start("data org.json", "open bdm_org_edit orgId=2", "item edit", "set issuechannel 2", "set enterpriserole 1",
                "set leqiid LQ-SH-0001", "set leqisecret wrong", "item save");
        assertTrue(saw("error: 乐企密钥错误"));
        assertEquals("", Store.get().load("bdm_enterprise_baseinfo", 201).getString("leqiid"));
        // With the right secret the save stores channel 2 and registers the tax number with
        // LeqiPlatform.
        s.run("set leqisecret lq-secret-sh");
        s.run("item save");
        assertEquals("2", Store.get().load("bdm_enterprise_baseinfo", 201).getString("issuechannel"));
        assertTrue(LeqiPlatform.INITIALISED.contains("91310000MA1SH0001A"));
        // Updating a CA needs one already issued; createca then sets castatus "1" and records a
        // certificate for the tax number.
        s.run("item updateca");
        assertTrue(saw("tip: 已申请CA证书，才可以进行更新CA"));
        s.run("item createca");
        assertEquals("1", Store.get().load("bdm_enterprise_baseinfo", 201).getString("castatus"));
        assertTrue(InvoiceCloud.CERTIFICATES.containsKey("91310000MA1SH0001A"));
    }

    @Test
    void blankNameAndTaxNoUnbindsTheEnterprise() {
        // A 3-digit tax number fails the length rule (15, 17, 18 or 20 digits), and the edit item
        // stays hidden after the refused save.
        Session s = start("data org.json", "open bdm_org_edit orgId=2", "item edit", "set taxno 123", "item save");
        assertTrue(saw("tip: 税号长度有误，请重新输入(税号长度限制为15,17,18,20位)"));
        assertEquals(false, s.top().getState("edit", "visible"));
        // The event clears the enterprise name and "set taxno" with no value blanks the tax
        // number, so both are empty at save.
        s.run("event epnamequery updateBuyerTaxNo {\"name\":\"\"}");
        s.run("set taxno");
        s.run("item save");
        assertTrue(saw("confirm (YesNo): 企业名称及企业税号同时为空，将会删除企业所有信息，是否确认删除？"));
        // Confirming removes the enterprise record, unlinks the org's epinfo and deletes every
        // seller address.
        s.run("answer yes");
        assertNull(Store.get().load("bdm_enterprise_baseinfo", 201));
        assertNull(Store.get().load("bdm_org", 2).get("epinfo"));
        assertEquals(0, Store.get().dump("sim_invoice_setting").size());
    }

    @Test
    void sellerRowActionsNeedARowAndADeletedLicenceIsNotKept() {
        // With no seller row selected, both set-default and delete show the select-a-row tip (two
        // Trace lines), and both addresses remain.
        Session s = start("data org.json", "open bdm_org_edit orgId=2", "item edit", "click setinvoicesettingdefault",
                "click deleteinvoicesetting", "answer yes");
        assertEquals(2, Trace.lines().stream().filter("tip: 请选择一条销方信息"::equals).count());
        assertEquals(2, Store.get().dump("sim_invoice_setting").size());
        // An uploaded file becomes the licence URL; deleting it in a later edit saves the URL as
        // null.
        s.run("upload upload org.json");
        s.run("item save");
        assertTrue(Store.get().load("bdm_enterprise_baseinfo", 201).getString("businesslicenseurl").endsWith("org.json"));
        s.run("item edit");
        s.run("click deletefile");
        s.run("item save");
        assertNull(Store.get().load("bdm_enterprise_baseinfo", 201).get("businesslicenseurl"));
    }

    @Test
    void bindingLooksUpTheCompanyAndSaves() {
        // Querying the name and running the callback fills the lookup control with a matching tax
        // number.
        Session s = start("data org.json", "open bdm_enterprise_bind orgId=3 number=GZ name=广州",
                "event epnamequery queryTitle 广州", "callback epnamequery");
        assertTrue(String.valueOf(s.top().getState("epnamequery", "data")).contains("91440000MA1GZ0003C"));
        // A tax number already bound to another enterprise is refused.
        s.run("event epnamequery updateBuyerTaxNo {\"name\":\"广州公司\",\"tax\":\"91310000MA1SH0001A\"}");
        s.run("set addrtel 广州地址");
        s.run("set bankaccount 广州银行");
        s.run("item btn_save");
        assertTrue(saw("error: 该税号已被其他企业绑定，请重新输入"));
        // The lowercase tax number is accepted and stored in uppercase, as the later epinfo check
        // shows.
        s.run("set taxno 91440000ma1gz0003c");
        // Uploading and then deleting the licence leaves businesslicenseurl as an empty string.
        s.run("upload upload org.json");
        s.run("click deletefile");
        // Channel 2 requires an enterprise role; the refused save registers nothing with
        // LeqiPlatform.
        s.run("set issuechannel 2");
        s.run("item btn_save");
        assertTrue(saw("error: 开(收)票渠道为乐企时，企业角色必填"));
        assertTrue(LeqiPlatform.INITIALISED.isEmpty());
        // With the channel cleared, the save binds org 3, leaves exactly one
        // bdm_invoice_permission record and creates a default seller address for the new tax
        // number.
        s.run("set issuechannel");
        s.run("item btn_save");
        DynamicObject org = Store.get().load("bdm_org", 3);
        assertEquals("91440000MA1GZ0003C", org.getDynamicObject("epinfo").getString("number"));
        assertEquals("", Store.get().load("bdm_enterprise_baseinfo", org.getDynamicObject("epinfo").getPkValue()).get("businesslicenseurl"));
        assertEquals(2, Store.get().dump("bdm_invoice_permission").size() + 1);
        assertEquals("1", Store.get().query("sim_invoice_setting",
                new kd.bos.orm.query.QFilter("taxno", "=", "91440000MA1GZ0003C").toArray()).get(0).getString("ischeck"));
    }
}
