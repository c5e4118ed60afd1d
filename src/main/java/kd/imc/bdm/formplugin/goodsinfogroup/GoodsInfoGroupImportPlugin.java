/*
 * Before the batch import saves its rows, gives each row that lacks a createorg key a createorg
 * object holding the current organization id, then passes all rows to the standard save.
 */
package kd.imc.bdm.formplugin.goodsinfogroup;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 导入到单据界面和列表界面一样，导入到列表界面
 */
public class GoodsInfoGroupImportPlugin extends BatchImportPlugin {


    /**
     * 单据列表导入保存的时候赋默认组织
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        long orgId = RequestContext.get().getOrgId();
        for (ImportBillData importBillData : rowdatas) {
            JSONObject data = importBillData.getData();
            // Rows that already name an organization keep it; only a missing key triggers the
            // default, so a key present with a null value is left as is.
            if (!data.containsKey("createorg")) {
                JSONObject org = new JSONObject();
                org.put("id", orgId);
                data.put("createorg", org);
            }
        }
        return super.save(rowdatas, logger);
    }


}
