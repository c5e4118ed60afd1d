/*
 * Tests the org import, tree adjustment, tree list and device authorisation forms through scripted
 * Session commands. Trees are driven by tick, drag and move commands. The results are read back as
 * bdm_org records (parent, longnumber, level, epinfo, device fields). Each test starts from
 * data.json and orgtree.json, logged in as u1 on SH.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import standin.Session;
import standin.Store;

class OrgTreeTest {

    @Test
    void importCopiesLeftOrgsUnderTheTickedRightOrgAndKeepsBoundOnes() {
        // Moving a ticked left org right without ticking a right node is refused.
        Session s = start("data orgtree.json", "open bdm_org_import", "tree left_tree check 3", "click btngo");
        assertTrue(saw("tip: 请选择一个右树节点。"));
        // Moving back left is refused because the selection contains an org bound to an
        // enterprise.
        s.run("tree right_tree check 2");
        s.run("click btnback");
        assertTrue(saw("error: 当前选择组织中包含已绑定企业，不能左移删除"));
        // After moving under org 2 and dragging 4 to parent 1, submit stores the dotted path: 3
        // becomes 1.2.3, and 4 becomes 1.4 at level 2, while org 2 keeps enterprise 201.
        s.run("click btngo");
        s.run("tree right_tree drag 4 2 1");
        s.run("click btn_submit");
        DynamicObject gz = Store.get().load("bdm_org", 3);
        assertEquals("1.2.3", gz.getString("longnumber"));
        assertEquals("1.4", Store.get().load("bdm_org", 4).getString("longnumber"));
        assertEquals(2, Store.get().load("bdm_org", 4).getInt("level"));
        assertEquals(201L, Store.get().load("bdm_org", 2).getDynamicObject("epinfo").getPkValue());
    }

    @Test
    void adjustMovesTheTickedOrgAndSavesItsNewPlace() {
        // Submitting an untouched tree shows the no-change tip.
        Session s = start("data orgtree.json", "open bdm_org_tree_edit", "click btn_submit");
        assertTrue(saw("tip: 组织架构没有变更"));
        // Moving org 4 under 1 and confirming sets its parent to 1, longnumber 1.4 and level 2.
        s.run("open bdm_org_tree_edit");
        s.run("tree left_tree check 4");
        s.run("tree right_tree check 1");
        s.run("click btngo");
        s.run("click btn_submit");
        s.run("answer yes");
        DynamicObject pd = Store.get().load("bdm_org", 4);
        assertEquals(1L, pd.getDynamicObject("parent").getPkValue());
        assertEquals("1.4", pd.getString("longnumber"));
        assertEquals(2, pd.getInt("level"));
    }

    @Test
    void treeListShowsTheUsersOrgAndItsDescendants() {
        // For u1 on SH the tree list holds two rows.
        Session s = start("data orgtree.json", "list bdm_org_tree_list");
        assertEquals(2, ((ListView) s.top()).getRows().size());
    }

    @Test
    void deviceIsAuthorisedToTheTickedOrgsAndTakenBack() {
        // Authorising with no ticked org is refused.
        Session s = start("data orgtree.json", "open bdm_issue_auth_org equipmentid=401L orgId=2L devNo=6612 terminalNo=T1", "item auth");
        assertTrue(saw("error: 请至少选中一个组织进行授权"));
        // Ticking org 4 stores device 401 in devlist_tag and 6612 as defaultdev; unauth then
        // clears org 4's epinfo.
        s.run("tree treeviewap check 4");
        s.run("item auth");
        assertEquals("401", Store.get().load("bdm_org", 4).getString("devlist_tag"));
        assertEquals("6612", Store.get().load("bdm_org", 4).getString("defaultdev"));
        s.run("item unauth");
        assertNull(Store.get().load("bdm_org", 4).getDynamicObject("epinfo"));
    }
}
