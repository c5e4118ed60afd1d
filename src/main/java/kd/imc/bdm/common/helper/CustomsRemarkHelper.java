/*
 * Writes the remark field selection held in the page cache as bdm_customs_select_remark rows for
 * each given remark config. For each pk the old rows are deleted and one row per cached field key
 * is saved. The cache entry is then dropped, so a later save without a new selection leaves the
 * stored rows as they are.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报关单备注字段配置
 */
public class CustomsRemarkHelper {

    /**
     * 页面缓存中的字段配置(selectkey -> {selectkey, selectname, selectalias, selected})写为各备注配置的
     * bdm_customs_select_remark 行；缓存为空(未重新选择字段)时保留原有行
     */
    public static void saveSelectRemarkSetting(AbstractFormPlugin plugin, List<Object> pkList) {
        // The cache key includes the org of the current request, so the selection must have been
        // cached under the same org.
        String cacheKey = "settingRemark" + RequestContext.get().getOrgId();
        String cache = plugin.getPageCache().get(cacheKey);
        // A blank cache or the literal string "null" means no new selection; nothing is deleted
        // and the cache is kept.
        if (pkList == null || pkList.isEmpty() || StringUtils.isBlank(cache) || "null".equals(cache)) {
            return;
        }
        JSONObject settings = JSONObject.parseObject(cache);
        for (Object pk : pkList) {
            long remarkId = Long.parseLong(pk.toString());
            // Rows are replaced, not merged: deleting first makes a field dropped from the
            // selection disappear from the stored config.
            DeleteServiceHelper.delete("bdm_customs_select_remark", new QFilter("remarkid", "=", remarkId).toArray());
            // The array holds one row per cached key, filled in key order.
            DynamicObject[] rows = new DynamicObject[settings.size()];
            int i = 0;
            for (String selectKey : settings.keySet()) {
                JSONObject setting = settings.getJSONObject(selectKey);
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bdm_customs_select_remark");
                row.set("remarkid", remarkId);
                row.set("selectkey", selectKey);
                row.set("selectname", setting.getString("selectname"));
                row.set("selectalias", setting.getString("selectalias"));
                row.set("selected", setting.getString("selected"));
                rows[i++] = row;
            }
            SaveServiceHelper.save(rows);
        }
        // The entry is removed only after every pk has been written; if a delete or save throws
        // first, the cache stays.
        plugin.getPageCache().remove(cacheKey);
    }
}
