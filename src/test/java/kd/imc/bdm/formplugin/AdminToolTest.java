/*
 * Each test scripts commands through start and Session.run, then checks reported lines with saw
 * and stored records through Store.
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

class AdminToolTest {

    @Test
    void clearDropsTypedKeyAndWorkbenchEntries() {
        // Clearing a typed key removes only that entry; the workbench entries remain until the
        // clearworkbench key is used.
        Session s = start("data admin.json", "cache mykey 1", "cache 801workbench x", "cache 802workbench y",
                "open bdm_cache_clear", "set cachekey mykey", "item clear", "cache mykey", "cache 801workbench");
        assertTrue(saw("cache mykey = null"));
        assertTrue(saw("cache 801workbench = x"));
        s.run("set cachekey clearworkbench");
        s.run("item clear");
        s.run("cache 802workbench");
        assertTrue(saw("cache 802workbench = null"));
        assertTrue(saw("success: 发票云缓存清理成功"));
    }

    @Test
    void changeTaxNoAndDevice() {
        // An unknown old tax number is rejected; a known one gets the new number while the
        // enterprise name stays.
        Session s = start("data admin.json", "open bdm_cache_clear", "set oldtaxno NONE", "item changetax");
        assertTrue(saw("error: 企业税号不存在"));
        s.run("set oldtaxno TAX-A");
        s.run("set newtaxno TAX-A2");
        s.run("item changetax");
        assertEquals("TAX-A2", Store.get().load("bdm_enterprise_baseinfo", 201).getString("number"));
        assertEquals("甲", Store.get().load("bdm_enterprise_baseinfo", 201).getString("name"));
        // A device change updates the equipment number but not its type, and changes org 2's
        // default device while org 3 keeps DEV-2.
        s.run("set olddevno NONE");
        s.run("item changedev");
        assertTrue(saw("error: 设备不存在"));
        s.run("set olddevno DEV-1");
        s.run("set newdevno DEV-9");
        s.run("item changedev");
        assertEquals("DEV-9", Store.get().load("bdm_tax_equipment", 401).getString("equipmentno"));
        assertEquals("1", Store.get().load("bdm_tax_equipment", 401).getString("equipmenttype"));
        assertEquals("DEV-9", Store.get().load("bdm_org", 2).getString("defaultdev"));
        assertEquals("DEV-2", Store.get().load("bdm_org", 3).getString("defaultdev"));
    }

    @Test
    void agricGoodsCodesComeFromTheLeqiPlatform() {
        // With admin.json loaded, the task leaves five agricultural goods codes and refreshes the
        // name and resource of record 501.
        start("data admin.json", "task kd.imc.bdm.formplugin.taskplan.QueryAgricGoodscodeTask");
        assertEquals(5, Store.get().dump("bdm_agric_goodscode").size());
        DynamicObject updated = Store.get().load("bdm_agric_goodscode", 501);
        assertEquals("稻谷", updated.getString("name"));
        assertEquals("1", updated.getString("resource"));
    }

    @Test
    void agricTaskStopsWithoutALeqiEnterprise() {
        // Without data no enterprise qualifies, so the task logs the reason and stores nothing.
        start("task kd.imc.bdm.formplugin.taskplan.QueryAgricGoodscodeTask");
        assertTrue(saw("log: QueryAgricGoodscodeTask: 没有开启乐企能力并且配置完整的税号"));
        assertEquals(0, Store.get().dump("bdm_agric_goodscode").size());
    }
}
