/*
 * Serves a maintenance form whose toolbar buttons drop cached data, rename an enterprise's tax
 * number or name, or replace a tax device's number. itemClick reads the clicked item key and sends
 * it to one of three paths, each taking its inputs from fields on the form model. The "clear" path
 * can also walk every original bill in pages to remove its per-bill workbench cache entry. Renames
 * load the record by its old value, set the new values and save through ImcSaveServiceHelper.
 */
package kd.imc.bdm.formplugin.config;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;

public class CacheClearPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(CacheClearPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Listens on three toolbars, so the same item keys are handled whichever toolbar holds
        // them.
        addItemClickListeners("toolbarap", "toolbarap1", "toolbarap11");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("clear".equals(key)) {
            String cacheKey = (String) this.getModel().getValue("cachekey");
            CacheHelper.remove(cacheKey);

            // Each cache step has its own try, so a failure is only logged, the next step still
            // runs, and the success notification is shown either way.
            try {
                if ("clearworkbench".equals(cacheKey)) {
                    this.clearWorkbench();
                }
            } catch (Exception e) {
                LOG.error("清除工作台缓存失败", e);
            }

            try {
                // The same key is also treated as an entity name, so its table-level business data
                // cache is dropped too.
                BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(cacheKey));
            } catch (Exception e) {
                LOG.error("清除表缓存失败", e);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("发票云缓存清理成功", "CacheClearPlugin_2", "imc-bdm-formplugin", new Object[0]));
        } else if ("changetax".equals(key)) {
            this.changeEpInfo();
        } else if ("changedev".equals(key)) {
            this.changeDev();
        }

    }

    /**
     * Replaces a device number on the equipment record and on every org whose default device
     * points at the old number. If the new number is blank, nothing is saved and no notification
     * appears.
     */
    private void changeDev() {
        String oldDevNo = (String) this.getModel().getValue("olddevno");
        String newDevNo = (String) this.getModel().getValue("newdevno");
        String newDevType = (String) this.getModel().getValue("newdevtype");
        DynamicObject equipmentDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment",
                "id,equipmentno,equipmenttype", (new QFilter("equipmentno", "=", oldDevNo)).toArray());
        if (equipmentDynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("设备不存在", "CacheClearPlugin_3", "imc-bdm-formplugin", new Object[0]));
        } else {
            if (!StringUtils.isBlank(newDevNo)) {
                equipmentDynamicObject.set("equipmentno", newDevNo);
                // The device type is changed only when a new one is given; otherwise the old type
                // stays.
                if (!StringUtils.isEmpty(newDevType)) {
                    equipmentDynamicObject.set("equipmenttype", newDevType);
                }

                DynamicObject[] orgList = BusinessDataServiceHelper.load("bdm_org", "id,defaultdev",
                        (new QFilter("defaultdev", "=", oldDevNo)).toArray());

                for (DynamicObject org : orgList) {
                    org.set("defaultdev", newDevNo);
                }

                // Orgs are saved before the equipment record, and each keeps the same new number.
                ImcSaveServiceHelper.update(orgList);
                ImcSaveServiceHelper.update(equipmentDynamicObject);
                this.getView().showSuccessNotification(ResManager.loadKDString("变更设备成功", "CacheClearPlugin_4", "imc-bdm-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Blank new values leave the stored number or name unchanged, but the record is still saved
     * and success is still reported.
     */
    private void changeEpInfo() {
        String oldTaxNo = (String) this.getModel().getValue("oldtaxno");
        String newTaxNo = (String) this.getModel().getValue("newtaxno");
        String newTaxName = (String) this.getModel().getValue("newtaxname");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                "id,number,name", (new QFilter("number", "=", oldTaxNo)).toArray());
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("企业税号不存在", "CacheClearPlugin_5", "imc-bdm-formplugin", new Object[0]));
        } else {
            if (!StringUtils.isBlank(newTaxNo)) {
                dynamicObject.set("number", newTaxNo);
            }

            if (!StringUtils.isBlank(newTaxName)) {
                dynamicObject.set("name", newTaxName);
            }

            ImcSaveServiceHelper.update(dynamicObject);
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("变更企业信息成功", "CacheClearPlugin_6", "imc-bdm-formplugin", new Object[0]));
        }
    }

    private void clearWorkbench() {
        String sql = "SELECT count(1) as count from t_sim_original_bill";
        int count = 0;
        // Counts the bills with direct SQL on the "taxc" route, only to work out how many pages to
        // load.
        try (DataSet ds = DB.queryDataSet("getOriginalBillCount", new DBRoute("taxc"), sql)) {
            if (ds != null) {
                count = ds.next().getLong("count").intValue();
            }
        }
        // Walk all original bills page by page and drop each one's workbench cache entry
        int pageSize = 10000;
        // Rounds up: with 25000 bills and pageSize 10000, (25000 + 9999) / 10000 = 3 pages
        // (indices 0 to 2). A count of 0 gives 0 pages and no loads.
        int totalPage = (count + pageSize - 1) / pageSize;
        for (int pageIndex = 0; pageIndex < totalPage; pageIndex++) {
            // The filter "1" = 1 matches every bill, sorted by id so the pages follow a fixed
            // order. Only the id is fetched.
            DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill",
                    "id", new QFilter("1", "=", 1).toArray(),
                    "id", pageIndex, pageSize);
            for (DynamicObject originalBill : originalBills) {
                // The workbench entry key is the bill's primary key followed by "workbench".
                CacheHelper.remove(originalBill.getPkValue() + "workbench");
            }
        }
    }
}
