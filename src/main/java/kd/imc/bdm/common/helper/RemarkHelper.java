/*
 * Keeps remark rules in bdm_remark and, for each rule, the rows of bdm_remark_select that name its
 * shown fields. The delete methods remove rows by primary key or by remarkid, and the loader reads
 * one rule's field rows. saveSelectRemarkSetting rewrites those rows from a JSON choice the page
 * cached earlier.
 */
package kd.imc.bdm.common.helper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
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
 * 备注规则(bdm_remark)与其展示字段(bdm_remark_select：字段、别名、是否展示)
 */
public class RemarkHelper {

    /**
     * Entity with one row per shown field, linked to its rule through remarkid.
     */
    private static final String SELECT_ENTITY = "bdm_remark_select";

    public static void deleteRemark(Object[] pks) {
        // Removes only the rule rows; their bdm_remark_select rows are left for deleteSelectRemark
        // to remove.
        DeleteServiceHelper.delete("bdm_remark", new QFilter("id", "in", pks).toArray());
    }

    public static void deleteSelectRemark(Object[] remarkIds) {
        DeleteServiceHelper.delete(SELECT_ENTITY, new QFilter("remarkid", "in", remarkIds).toArray());
    }

    public static DynamicObject[] getSelectRemarkByRemarkId(Long remarkId) {
        return BusinessDataServiceHelper.load(SELECT_ENTITY, "remarkid,selectkey,selectname,selectalias,selected,remarktype",
                new QFilter("remarkid", "=", remarkId).toArray());
    }

    /**
     * 页面缓存“remarksetting+组织+备注类型”中勾选展示的字段替换各规则原有的展示字段；没有新的选择时不变
     */
    public static void saveSelectRemarkSetting(AbstractFormPlugin plugin, List<Object> remarkPks) {
        // The key joins the literal, the org id and the remark type as text, e.g. org 100 and type
        // 1 give remarksetting1001.
        String cached = plugin.getPageCache().get("remarksetting" + RequestContext.get().getOrgId()
                + plugin.getModel().getValue("remarktype"));
        // A blank or missing cache entry returns before anything is deleted, so the rules keep
        // their current rows.
        if (StringUtils.isBlank(cached)) {
            return;
        }
        JSONObject selected = JSON.parseObject(cached);
        for (Object remarkPk : remarkPks) {
            // Old rows of this rule go first, so the rule ends up with exactly the cached fields;
            // a cached {} deletes them and adds none.
            deleteSelectRemark(new Object[]{remarkPk});
            for (Map.Entry<String, Object> entry : selected.entrySet()) {
                // Map keys are ignored and each value must be a JSON object, otherwise the cast
                // throws ClassCastException; every new row is saved on its own with selected set
                // to 1.
                JSONObject field = (JSONObject) entry.getValue();
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SELECT_ENTITY);
                row.set("remarkid", remarkPk);
                row.set("selectkey", field.getString("selectkey"));
                row.set("selectname", field.getString("selectname"));
                row.set("selectalias", field.getString("selectalias"));
                row.set("remarktype", field.getString("remarktype"));
                row.set("selected", "1");
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
    }
}
