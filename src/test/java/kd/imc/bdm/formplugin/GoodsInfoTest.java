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

/**
 * Covers the goods info form, its validator, the list upgrade and sharing, unit rate import,
 * vehicles and the tax code upgrade.
 */
class GoodsInfoTest {

    @Test
    void editFormDrivesRatesUnitsAndFilter() {
        // An F7 value the list does not offer is recorded as an IllegalArgumentException, not
        // thrown out of the test.
        Session s = start("data goods.json", "open bdm_goods_info", "f7 taxcode 1070000000000000000");
        assertTrue(saw("exception: IllegalArgumentException: 1070000000000000000 is not among the rows the F7 list of taxcode offers"));
        s.run("f7 taxcode 1070101010100000000");
        // This code's class makes the form demand 吨 or 升 as the unit.
        assertTrue(saw("tip: 请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！"));
        s.run("f7 taxcode 1090101010000000000");
        s.run("set privilegeflag 1");
        s.run("set privilegetype 按3%简易征收");
        // The 3% simple-levy privilege fixes taxrate at "0.03" and locks the field.
        assertEquals("0.03", s.top().getModel().getValue("taxrate"));
        assertEquals(false, s.top().getState("taxrate", "enable"));
        s.run("select bdm_goods_info_item 0");
        s.run("f7 bdm_goods_info_item[0].material_no M2");
        // Picking M2 on row 0 copies its name 椅 to the header.
        assertEquals("椅", s.top().getModel().getValue("name").toString());
        s.run("f7 bdm_goods_info_item[0].baseunit BOX");
        assertTrue(saw("exception: IllegalArgumentException: BOX is not among the rows the F7 list of baseunit offers"));
        s.run("f7 bdm_goods_info_item[0].material_no M1");
        // BOX is offered for M1 but not M2. With M1 the rate becomes "12".
        s.run("f7 bdm_goods_info_item[0].baseunit BOX");
        assertEquals("12", s.top().getModel().getValue("modelnum_rate", 0));
        s.run("set org SH");
        s.run("set priority 5");
        s.run("filter filtercontrol buyername = 甲");
        s.run("item save");
        s.run("close");
        // Reopening the record saved with priority 5 restores its one filter row.
        s.run("open bdm_goods_info " + Store.get().query("bdm_goods_info", new QFilter("priority", "=", 5).toArray()).get(0).getPkValue());
        assertEquals(1, s.top().<kd.bos.form.control.FilterGrid>getControl("filtercontrol").getFilterGridState().getRows().size());
    }

    @Test
    void validatorRefusesDuplicatesAndClashes() {
        Session s = start("data goods.json", "open bdm_goods_info", "set org SH", "f7 bdm_goods_info_item[0].material_no M1", "item save");
        // The same material and model at an existing priority is refused.
        assertTrue(saw("refused save: \"物料:桌,规格型号:大\"优先级已存在，请修改后重新提交。"));
        s.run("set priority 2");
        s.run("set bdm_goods_info_item[1].sourcetype 2");
        s.run("set bdm_goods_info_item[1].material_name 服务费");
        s.run("set bdm_goods_info_item[2].sourcetype 2");
        s.run("set bdm_goods_info_item[2].material_name 服务费");
        // Rows of sourcetype 2 sharing a material_name are refused. After renaming one, three
        // goods records exist.
        s.run("item save");
        assertTrue(saw("refused save: 商品名称:服务费 已重复"));
        s.run("set bdm_goods_info_item[2].material_name 咨询费");
        s.run("item save");
        assertEquals(3, Store.get().dump("bdm_goods_info").size());
    }

    @Test
    void listOpensTheUpgradeOnceAndSharingAssignsChildren() {
        Session s = start("data goods.json", "list bdm_goods_info");
        // The first list open shows updatetaxclasscode. After it closes, the next open goes
        // straight to the list.
        assertEquals("updatetaxclasscode", s.top().getFormId());
        s.run("set ctrlstrategy share");
        s.run("click btnok");
        // The share strategy writes two bd_assign rows and sets 701's share to "2".
        assertEquals(2, Store.get().dump("bd_assign").size());
        assertEquals("2", Store.get().load("bdm_goods_info", 701).getString("share"));
        s.run("close");
        s.run("close");
        s.run("list bdm_goods_info");
        assertEquals("bdm_goods_info", s.top().getFormId());
        assertEquals(false, s.top().getState("btnnew", "visible"));
        s.run("list bdm_goods_quote");
        assertEquals(2, ((ListView) s.top()).getRows().size());
        s.run("item confirm");
        assertTrue(saw("error: 请选择常用开票项！"));
    }

    @Test
    void unitRatesImportAndVehicleSave() {
        // Material 41 is updated to rate "12". 42 (M2) fails for lacking a goods item, and the
        // message counts both.
        Session s = start("data goods.json", "open bdm_update_unit_rate", "set bdmorg 2", "set material 41,42", "click btnok");
        DynamicObject item = Store.get().load("bdm_goods_info", 702).getDynamicObjectCollection("bdm_goods_info_item").get(0);
        assertEquals("12", item.getString("modelnum_rate"));
        assertTrue(saw("message: 成功更新1条数据,失败1条 / 物料编码：M2 未配置开票项，请核实"));
        s.run("import bdm_goods_info_group goods-groups.json");
        // An imported group takes createorg 2.
        assertEquals(2L, Store.get().query("bdm_goods_info_group", new QFilter("number", "=", "A1").toArray()).get(0).getDynamicObject("createorg").getPkValue());
        s.run("open bdm_vehicle_info");
        s.run("set goodscode 1090101010000000000");
        s.run("set taxpremark 1");
        s.run("set zzstsgl 按3%简易征收");
        s.run("set taxrate 0.13");
        s.run("item save");
        // The 3% privilege requires a taxrate of 0.03.
        assertTrue(saw("refused save: 优惠政策\"按3%简易征收\"的税率应为3%"));
        s.run("set taxrate 0.03");
        s.run("item save");
        // goodsname is filled from goodscode. Saving twice sets creater and then modifier to 11.
        assertEquals("办公桌", Store.get().dump("bdm_vehicle_info").isEmpty() ? null
                : Store.get().query("bdm_vehicle_info", null).get(0).getString("goodsname"));
        assertEquals(11L, Store.get().query("bdm_vehicle_info", null).get(0).getLong("creater"));
        s.run("item save");
        assertEquals(11L, Store.get().query("bdm_vehicle_info", null).get(0).getLong("modifier"));
    }

    @Test
    void unitRateTakesTheMaterialsNthUnitBySeq() {
        // Row 2 picks the material's second unit by seq: unit 33 with rate "1000".
        start("data goods.json", "open bdm_update_unit_rate", "set bdmorg 2", "set material 41", "set row 2", "click btnok");
        DynamicObject item = Store.get().load("bdm_goods_info", 702).getDynamicObjectCollection("bdm_goods_info_item").get(0);
        assertEquals(33L, item.getDynamicObject("baseunit").getPkValue());
        assertEquals("1000", item.getString("modelnum_rate"));
    }

    @Test
    void savedGoodsInfoBelongsToTheUsersOrgAndReachesTheQuotePicker() {
        // New goods info gets createorg 2 and shows in the quote picker, which then lists two
        // rows.
        Session s = start("data goods.json", "open bdm_goods_info", "set name 新开票项", "set org SH", "set priority 3",
                "f7 bdm_goods_info_item[0].material_no M2", "item save", "close", "list bdm_goods_quote");
        assertEquals(2, ((ListView) s.top()).getRows().size());
        assertEquals(2L, Store.get().query("bdm_goods_info", new QFilter("priority", "=", 3).toArray()).get(0)
                .getDynamicObject("createorg").getPkValue());
    }

    @Test
    void taxCodeUpgradeChangesOnlyTheTaxCode() {
        // The upgrade updates two records and changes only taxcode. number and the item rows stay
        // as they were.
        start("data goods.json", "open updatetaxclasscode", "set updatetype taxcode", "click btnok");
        assertTrue(saw("tip: 2条数据更新成功"));
        DynamicObject info = Store.get().load("bdm_goods_info", 701);
        assertEquals(3L, info.getLong("taxcode"));
        assertEquals("GI1", info.getString("number"));
        assertEquals(1, info.getDynamicObjectCollection("bdm_goods_info_item").size());
    }
}
