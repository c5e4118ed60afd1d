/*
 * Covers invoice title records. It tests the title form's company lookup, customer binding and
 * buyer type rules, and the other-info dialog that validates phones and mails and writes rows back
 * into the items entry. It also covers the address picker, the upgrade run when the list opens,
 * and the save checks on tax and id numbers. items is fetched once from the live model, so later
 * dialog results show up in that same collection.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.util.ImcConfigUtil;
import standin.FormViewImpl;
import standin.Session;
import standin.Store;

class InvoiceTitleTest {

    @Test
    void titleFormLooksUpCompaniesBindsFreeCustomersAndClearsByBuyerType() {
        Session s = start("data title.json", "open bdm_invice_title_strate", "event epnamequery queryTitle 上海示例",
                "callback queryTitle");
        // The queryTitle event and callback fill the lookup's data with matching companies,
        // including the searched tax number.
        assertTrue(String.valueOf(s.top().getState("epnamequery", "data")).contains("91310000MA1SH0001A"));
        // Picking a result through updateBuyerTaxNo copies its tax number into taxno.
        s.run("event epnamequery updateBuyerTaxNo {\"name\":\"上海示例科技有限公司\",\"tax\":\"91310000MA1SH0001A\"}");
        assertEquals("91310000MA1SH0001A", s.top().getModel().getValue("taxno"));
        s.run("f7 cust[0].custom C2");
        // The customer F7 offers C1 but not C2, so C2 is rejected, while C1 binds and fills the
        // row's customername.
        assertTrue(saw("exception: IllegalArgumentException: C2 is not among the rows the F7 list of custom offers"));
        s.run("f7 cust[0].custom C1");
        assertEquals("甲公司", s.top().getModel().getValue("customername", 0));
        // Buyer type 2 clears the tax number.
        s.run("set buyertype 2");
        assertEquals("", s.top().getModel().getValue("taxno"));
    }

    @Test
    void otherInfoDialogChecksPhonesAndMailsAndRowsComeBackToTheTitle() {
        Session s = start("data title.json", "open bdm_invice_title_strate", "click otheradd", "set itemaddr 上海一路1号",
                "set itemmobilephone 13800000001;13800000002;13800000003;13800000004", "click btnok");
        // No more than three mobile numbers are accepted, so four are refused.
        assertTrue(saw("tip: 请按要求填写\"联系手机\"。最多可填写3个手机号。"));
        s.run("set itemmobilephone 1380000000");
        s.run("click btnok");
        // A ten-digit number fails the phone format check.
        assertTrue(saw("tip: 请按要求填写\"联系手机\"。联系手机输入不正确。"));
        s.run("set itemmobilephone 13800000001");
        s.run("set itememail a@b");
        s.run("click btnok");
        // a@b is refused as a mail address, and the address set next is accepted.
        assertTrue(saw("tip: 请按要求填写\"公司邮箱\"。公司邮箱输入不正确。"));
        s.run("set itememail a@example.com");
        // The dialog's filter is kept with its row and comes back when the row is edited.
        s.run("filter filtergridap buyername = 甲");
        s.run("click btnok");
        // A second dialog closed with its fields empty stores 无 as the address of row 1.
        s.run("click otheradd");
        s.run("click btnok");
        DynamicObjectCollection items = s.top().getModel().getEntryEntity("items");
        assertEquals("无", items.get(1).getString("itemaddr"));
        s.run("click setotherdefault");
        // Setting a default needs a selected row, and making row 1 the default clears isdefault on
        // row 0.
        assertTrue(saw("tip: 请选择一条数据。"));
        s.run("select items 1");
        s.run("click setotherdefault");
        assertEquals("0", items.get(0).getString("isdefault"));
        s.run("select items 0");
        // Editing row 0 reopens the dialog with that row's address and its single filter row.
        s.run("click otheredit");
        assertEquals("上海一路1号", s.top().getModel().getValue("itemaddr"));
        assertEquals(1, s.top().<kd.bos.form.control.FilterGrid>getControl("filtergridap").getFilterGridState().getRows().size());
        s.run("set itemcontacts 王会计");
        // OK after an edit updates row 0 in place, so the entry still has two rows.
        s.run("click btnok");
        assertEquals(2, items.size());
        assertEquals("王会计", items.get(0).getString("itemcontacts"));
        s.run("select items 1");
        // delother removes the selected row.
        s.run("click delother");
        assertEquals(1, items.size());
    }

    @Test
    void addressPickerReturnsTheChosenAddressOfTheTitle() {
        Session s = start("data title.json", "open bdm_invoice_title_address name=乙公司 orgId=2L", "click btnok");
        // The picker lists the two addresses of the named title under org 2, and OK without a
        // chosen row is refused.
        assertTrue(saw("error: 请选择一条数据。"));
        assertEquals(2, s.top().getModel().getEntryRowCount("entryentity"));
        FormViewImpl picker = s.top();
        s.run("select entryentity 1");
        s.run("click btnok");
        // After row 1 is chosen, the picker's return data carries that row's phone under
        // buyerphone.
        assertEquals("13800000002", ((Map<?, ?>) picker.getReturnData()).get("buyerphone"));
    }

    @Test
    void listUpgradesTitlesOnceAndWritesTheFlag() {
        start("data title.json", "list bdm_invice_title_strate");
        // Opening the list runs the upgrade, which sets the update flag to 1 and fills useorg with
        // org 2 on title 701.
        assertEquals("1", ImcConfigUtil.getValue("invoice_title_update_tag", "update"));
        assertEquals(2L, Store.get().load("bdm_invice_title_strate", 701).getDynamicObject("useorg").getPkValue());
    }

    @Test
    void saveRefusesBadOrTakenIdsAndCopiesTheDefaultAddress() {
        Session s = start("data title.json", "open bdm_invice_title_strate", "set name 丙", "set taxno 9131-0000", "item save");
        // A tax number with anything other than letters and digits is refused.
        assertTrue(saw("refused save: 请按要求填写\"税号\"。税号只能填写数字和字母。"));
        s.run("set taxno 91110000MA1BJ0002B");
        s.run("item save");
        // A tax number already stored on another title is refused.
        assertTrue(saw("refused save: 纳税人识别号[91110000MA1BJ0002B]已存在"));
        s.run("set taxno 91310000MA1SH0009Z");
        s.run("set items[0].itemaddr 上海三路3号");
        s.run("item save");
        // Address rows need one default, and once row 0 is the default its address is copied to
        // the header's addr on save.
        assertTrue(saw("refused save: 请设置一个默认的地址信息"));
        s.run("set items[0].isdefault 1");
        s.run("item save");
        DynamicObject saved = Store.get().load("bdm_invice_title_strate", s.top().getModel().getDataEntity().getPkValue());
        assertEquals("上海三路3号", saved.getString("addr"));
        // For buyer type 2 the id number must be unique, so the second title with the same id is
        // refused.
        s.run("open bdm_invice_title_strate");
        s.run("set buyertype 2");
        s.run("set idcode 310101199001011234");
        s.run("item save");
        s.run("open bdm_invice_title_strate");
        s.run("set buyertype 2");
        s.run("set idcode 310101199001011234");
        s.run("item save");
        assertTrue(saw("refused save: 身份证号[310101199001011234]已存在"));
    }

    @Test
    void otherInfoFilterTakesOnlyTheFieldsItOffers() {
        start("data title.json", "open bdm_invice_title_strate", "click otheradd", "filter filtergridap billdate = 2026-01-01");
        // The other-info filter offers only its own fields, so billdate is rejected.
        assertTrue(saw("exception: IllegalArgumentException: billdate = is not among the filter grid's columns"));
    }
}
