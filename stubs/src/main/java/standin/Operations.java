/* Part of the platform stand-in: runs an operation of an entity as its metadata declares it: the operation plug-ins'
 * events, their validators, then the work of the operation's type (save, delete, enable, disable, or none) on the data
 * that passed. */
package standin;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class Operations {
    public static OperationResult execute(FormMeta meta, String operateKey, List<DynamicObject> data) {
        JSONObject operation = meta.getOperation(operateKey);
        String type = operation.getString("type");
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray classes = operation.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn)
                        Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setOperationKey(operateKey);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + classes.getString(i), e);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugins.forEach(plugin -> plugin.onAddValidators(validatorsArgs));

        OperationResult result = new OperationResult();
        plugins.forEach(plugin -> plugin.setOperationResult(result));
        Map<DynamicObject, Boolean> refused = new IdentityHashMap<>();
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            List<ExtendedDataEntity> open = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                if (!refused.containsKey(data.get(i))) {
                    open.add(new ExtendedDataEntity(data.get(i), i));
                }
            }
            validator.setEntityKey(meta.getEntityId());
            validator.setOperateKey(operateKey);
            validator.setDataEntities(open.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, String> error : validator.getErrors().entrySet()) {
                refused.put(error.getKey().getDataEntity(), Boolean.TRUE);
                result.getErrorMessages().add(error.getValue());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        data.stream().filter(dataEntity -> !refused.containsKey(dataEntity)).forEach(passed::add);
        DynamicObject[] passedArray = passed.toArray(new DynamicObject[0]);
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operateKey, passedArray);
        plugins.forEach(plugin -> plugin.beginOperationTransaction(beginArgs));
        for (DynamicObject dataEntity : passed) {
            if ("save".equals(type)) {
                Store.get().save(dataEntity);
            } else if ("delete".equals(type)) {
                Store.get().delete(meta.getEntityId(), dataEntity.getPkValue());
            } else if ("enable".equals(type) || "disable".equals(type)) {
                dataEntity.set("enable", "enable".equals(type) ? "1" : "0");
                Store.get().save(dataEntity);
            }
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(operateKey, passedArray);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(afterArgs));
        result.setSuccess(result.isSuccess() && refused.isEmpty());
        if (!result.getErrorMessages().isEmpty()) {
            result.setMessage(String.join("\n", result.getErrorMessages()));
            Trace.say("refused " + operateKey + ": " + result.getMessage());
        }
        return result;
    }
}
