/*
 * Tests the invoice permission list. It covers the service tree with its count labels, and
 * authorisation as limited by the remaining licence count, the user's grant and the row's tax
 * number. It also covers the collect node that adds chosen enterprises, and the test form that
 * records a download. Every test logs in as zhangsan under ORG-SH. Some tests change stored grants
 * or rows before a list or node command, which reads the data again and so sees the change.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Session;
import standin.Store;

class InvoicePermissionTest {

    @Test
    void treeCountsAndAuthorisingStopsAtTheLicence() {
        Session s = start("data permission.json", "login zhangsan ORG-SH", "list bdm_invoice_permission");
        // The tree node label for the invoicing service carries the counts 1 and 0 in brackets.
        assertTrue(String.valueOf(s.top().getState("treeview", "nodes")).contains("1 开票服务（1/0）"));
        s.run("item authorize");
        // Authorising with nothing selected is refused.
        assertTrue(saw("tip: 请选择需要授权的记录!"));
        s.run("select 0");
        s.run("item authorize");
        // With a row selected, the remaining licence count is too low, so row 601 keeps authstate
        // 0.
        assertTrue(saw("tip: 剩余许可数量不够，请购买后再进行授权！"));
        assertEquals("0", Store.get().load("bdm_invoice_permission", 601).getString("authstate"));
        // Node 3 hides the authorize button and lists no rows.
        s.run("node 3");
        assertEquals(false, s.top().getState("authorize", "visible"));
        assertEquals(0, ((ListView) s.top()).getRows().size());
    }

    @Test
    void confirmingNeedsTheAuthorizeRightAndRefusesRowsWithoutATaxNumber() {
        Session s = start("data permission.json", "login zhangsan ORG-SH");
        DynamicObject grant = Store.get().query("perm_userperm", new QFilter("entity", "=", "bdm_invoice_permission").toArray()).get(0);
        // Setting the grant's permitem to imc_permission_auth gives the user the authorize right,
        // so authorize goes on to its confirmation.
        grant.set("permitem", "imc_permission_auth");
        Store.get().save(grant);
        DynamicObject withoutEnterprise = Store.get().load("bdm_invoice_permission", 601);
        // Row 601 loses its enterprise and 602 is deleted, so the only row left has no tax number.
        withoutEnterprise.set("epinfo", null);
        Store.get().save(withoutEnterprise);
        Store.get().delete("bdm_invoice_permission", 602);
        s.run("list bdm_invoice_permission");
        s.run("select 0");
        s.run("item authorize");
        s.run("answer yes");
        // After confirming, the row is refused for lacking a tax number and stays unauthorised.
        assertTrue(saw("tip: 所选中的数据未包含税号信息,无法授权!"));
        assertEquals("0", Store.get().load("bdm_invoice_permission", 601).getString("authstate"));
    }

    @Test
    void collectServiceTakesChosenEnterprises() {
        Session s = start("data permission.json", "login zhangsan ORG-SH", "list bdm_invoice_permission", "node 2");
        // The collect node shows the select button.
        assertEquals(true, s.top().getState("btn_select", "visible"));
        // Choosing two enterprises creates two rows in service group 2, and both are listed under
        // the node.
        s.run("item btn_select");
        s.run("select 0,1");
        s.run("click btnok");
        assertEquals(2, Store.get().query("bdm_invoice_permission", new QFilter("servergroup", "=", "2").toArray()).size());
        assertEquals(2, ((ListView) s.top()).getRows().size());
    }

    @Test
    void permissionTestFormRecordsADownload() {
        Session s = start("data permission.json", "login zhangsan ORG-SH", "open bdm_permission_test", "item test");
        // The test item opens er_taxclasscode_queto and writes one download centre row.
        assertEquals("er_taxclasscode_queto", s.top().getFormId());
        assertEquals(1, Store.get().dump("bos_download_center").size());
    }

    @Test
    void collectNodeListsOnlyRowsWithoutAnOrg() {
        Session s = start("data permission.json", "login zhangsan ORG-SH", "list bdm_invoice_permission");
        DynamicObject withOrg = Store.get().load("bdm_invoice_permission", 601);
        // Moving row 601, which has an org, into group 2 must not make it appear under node 2,
        // because that node lists only rows without an org.
        withOrg.set("servergroup", "2");
        Store.get().save(withOrg);
        s.run("node 2");
        assertEquals(0, ((ListView) s.top()).getRows().size());
    }
}
