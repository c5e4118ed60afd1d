/* Stand-in for the platform's import plug-in: its default save turns each row into a record of the entity and saves it
 * through the entity's save operation (runner: "import FORM FILE"). */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.FormMeta;
import standin.Operations;
import standin.Store;

public class BatchImportPlugin {
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The runner imports the rows through the plug-in's save. */
    public ApiResult importRows(List<ImportBillData> rows, ImportLogger logger) {
        return save(rows, logger);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> records = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(billFormId);
            for (Map.Entry<String, Object> field : row.getData().entrySet()) {
                IDataEntityProperty property = record.getDynamicObjectType().getProperty(field.getKey());
                Object value = field.getValue();
                if (property instanceof BasedataProp && value instanceof JSONObject) {
                    JSONObject ref = (JSONObject) value;
                    value = ref.containsKey("id") ? ref.get("id") : Store.get().query(((BasedataProp) property).getBaseEntityId(),
                            new QFilter("number", "=", ref.get("number")).toArray()).stream().findFirst().orElse(null);
                }
                if (property != null) {
                    record.set(property.getName(), value);
                }
            }
            records.add(record);
        }
        FormMeta meta = FormMeta.get(billFormId);
        OperationResult result = Operations.execute(meta, "save", records);
        for (int i = 0; i < rowdatas.size(); i++) {
            logger.log(rowdatas.get(i).getStartIndex(), result.getSuccessPkIds().contains(records.get(i).getPkValue()) ? "saved" : "refused");
        }
        return result.isSuccess() ? ApiResult.success(result.getSuccessPkIds()) : ApiResult.fail(result.getMessage());
    }
}
