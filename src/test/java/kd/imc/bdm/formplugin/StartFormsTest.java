/*
 * Opens several small bdm forms and checks how each one reacts: captions and required flags by
 * estate type, a tip dialog, an email dialog returning to its parent, a rule shown by send type,
 * the goods-group owner and preset lock, and the customs list refresh. Most assertions read the
 * top view's state by control and key, or a value from its model.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormViewImpl;
import standin.Session;
import standin.Store;
import standin.Trace;

class StartFormsTest {

    @Test
    void estateTypeSetsCaptionsAndRequiredFields() {
        Session s = start("open bdm_estate_lease");
        FormViewImpl view = s.top();
        // Before any estate type is picked, the form uses the construction-service caption 建筑服务发生地
        // and requires landtaxno.
        assertEquals("建筑服务发生地", view.getState("simpleaddress", "caption"));
        assertEquals(true, view.getState("landtaxno", "mustinput"));
        // estateLeaseInfo relabels the address, drops landtaxno from the required fields and
        // requires areaunit.
        s.run("set estatetype estateLeaseInfo");
        assertEquals("不动产详细地址", view.getState("detailaddress", "caption"));
        assertEquals(false, view.getState("landtaxno", "mustinput"));
        assertEquals(true, view.getState("areaunit", "mustinput"));
        // estateSaleInfo gives the caption 不动产地址 and makes estateid optional.
        s.run("set estatetype estateSaleInfo");
        assertEquals("不动产地址", view.getState("simpleaddress", "caption"));
        assertEquals(false, view.getState("estateid", "mustinput"));
    }

    @Test
    void tipDialogShowsItsParameterAndCloses() {
        // The tip text arrives as the tip parameter of the open command and shows up in the model.
        Session s = start("open bdm_tips tip=已推送");
        FormViewImpl view = s.top();
        assertEquals("已推送", view.getModel().getValue("tip"));
        s.run("item baritemap");
        // Clicking baritemap closes the view.
        assertTrue(view.isClosed());
    }

    @Test
    void emailDialogChecksTheAddressAndReturnsIt() {
        Session s = start("open bdm_goods_info_group", "child bdm_auth_email", "click btnok");
        // An empty email is refused first, then a@b is refused as malformed.
        assertTrue(saw("tip: 邮箱必填"));
        s.run("set email a@b");
        s.run("click btnok");
        assertTrue(saw("tip: 邮箱格式有误"));
        s.run("set email finance@example.com");
        s.run("click btnok");
        // A valid address closes the child dialog and is handed to the parent's closedCallBack,
        // leaving bdm_goods_info_group on top.
        assertTrue(saw("closedCallBack bdm_goods_info_group bdm_auth_email <- finance@example.com"));
        assertEquals("bdm_goods_info_group", s.top().getFormShowParameter().getFormId());
    }

    @Test
    void groupRuleShowsOnlyForSendTypeOne() {
        Session s = start("open bdm_mail_batch_send");
        FormViewImpl view = s.top();
        // The group rule is hidden at start, shown for send type 1 and hidden again for type 2.
        assertEquals(false, view.getState("mailsendgrouprule", "visible"));
        s.run("set mailsendtype 1");
        assertEquals(true, view.getState("mailsendgrouprule", "visible"));
        s.run("set mailsendtype 2");
        assertEquals(false, view.getState("mailsendgrouprule", "visible"));
    }

    @Test
    void goodsGroupOwnerAndPresetLock() {
        Session s = start("open bdm_goods_info_group");
        // A new group is owned by org 2.
        assertEquals(2L, ((DynamicObject) s.top().getModel().getValue("createorg")).getPkValue());
        s.run("open bdm_goods_info_group 501");
        // Group 501 opens locked, with save and parent disabled, and the lock does not mark the
        // model as changed.
        assertEquals(false, s.top().getState("btn_save", "enable"));
        assertEquals(false, s.top().getState("parent", "enable"));
        assertFalse(s.top().getModel().getDataChanged());
        s.run("open bdm_goods_info_group 502");
        // Group 502 is not locked, so no enable state is set for number.
        assertEquals(null, s.top().getState("number", "enable"));
        s.run("item bar_copy");
        // Copying group 502 gives a record numbered G2 and owned by org 2.
        assertEquals("G2", s.top().getModel().getValue("number"));
        assertEquals(2L, ((DynamicObject) s.top().getModel().getValue("createorg")).getPkValue());
    }

    @Test
    void verifyRefreshesTheCustomsList() {
        Session s = start("list bdm_customs_declaration");
        // A record is written straight to the store behind the open list, built with the list's
        // own entity type.
        DynamicObject added = new DynamicObject(s.top().getModel().getDataEntity().getDynamicObjectType());
        added.set("number", "CD2");
        Store.get().save(added);
        // Clearing the trace means the saw check below can match only output from verify.
        Trace.clear();
        s.run("item verify");
        // Verify reloads the list, which now counts two rows including the added CD2.
        assertTrue(saw("list bdm_customs_declaration: 2 rows"));
    }
}
