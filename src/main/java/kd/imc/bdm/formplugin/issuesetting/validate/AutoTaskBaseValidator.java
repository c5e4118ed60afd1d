/*
 * Checks auto-task records before they are saved or submitted, and collects errors per record
 * instead of stopping at the first one. An empty batch is rejected outright with an exception. The
 * type code decides which fields are required: 0 needs a source; 1 needs an applier type and a
 * valid comma-separated list of counterpart tax numbers; 1 to 4 need a time period. The items
 * entry is checked on every record, whatever its type.
 */
package kd.imc.bdm.formplugin.issuesetting.validate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;

public class AutoTaskBaseValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // A missing or empty batch throws instead of adding a message, because there is no entity
        // to attach a message to.
        if (null == dataEntities || 0 == dataEntities.length) {
            throw new KDBizException(ResManager.loadKDString("提交的数据不能为空", "AutoTaskBaseValidator_0",
                    "imc-bdm-formplugin",new Object[0]));
        }
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject task = entity.getDataEntity();
            // Each check below calls addErrorMessage and keeps going, so one record can collect
            // several messages in a single pass.
            if (StringUtils.isBlank(task.getString("name"))) {
                addErrorMessage(entity,ResManager.loadKDString("名称不能为空", "AutoTaskBaseValidator_1",
                        "imc-bdm-formplugin",new Object[0]));
            }
            String type = task.getString("type");
            if (StringUtils.isBlank(type)) {
                addErrorMessage(entity,ResManager.loadKDString("任务类型不能为空", "AutoTaskBaseValidator_2",
                        "imc-bdm-formplugin",new Object[0]));
            }
            String source = task.getString("source");
            if ("0".equals(type) && StringUtils.isBlank(source)) {
                addErrorMessage(entity,ResManager.loadKDString("红字确认单来源不能为空", "AutoTaskBaseValidator_3",
                        "imc-bdm-formplugin",new Object[0]));
            }
            if ("1".equals(type)) {
                String taxNos = task.getString("taxnos");
                // The 1000 limit applies to the raw string length, commas included, and is checked
                // before the individual entries are parsed.
                if (taxNos.length()>1000){
                    addErrorMessage(entity,ResManager.loadKDString("对方纳税人识别号最长1000个字符", "AutoTaskBaseValidator_4",
                            "imc-bdm-formplugin",new Object[0]));
                }
                if (StringUtils.isNotBlank(taxNos)) {
                    // Splitting on commas and dropping blank pieces turns input such as "A,,B,"
                    // into just A and B, so stray or trailing commas do not raise format errors.
                    List taxNoList = Arrays.stream(taxNos.split(",")).filter(o -> StringUtils.isNotBlank(o)).collect(
                            Collectors.toList());
                    // An error is added for each bad entry, so two malformed numbers produce the
                    // same message twice on one record.
                    for (Object o : taxNoList) {
                        if (!RegexUtil.isNsrsbh((String) o, true)) {
                            addErrorMessage(entity,ResManager.loadKDString("对方纳税人识别号格式有误", "AutoTaskBaseValidator_5",
                                    "imc-bdm-formplugin",new Object[0]));
                        }
                    }
                }
                String applierType = task.getString("appliertype");
                if (StringUtils.isBlank(applierType)) {
                    addErrorMessage(entity,ResManager.loadKDString("申请方不能为空", "AutoTaskBaseValidator_6",
                            "imc-bdm-formplugin",new Object[0]));
                }
            }
            String timePeriod = task.getString("timeperiod");
            if (StringUtils.isBlank(timePeriod)) {
                // The message depends on the type: 1 or 2 reports the entry date and 3 or 4 the
                // invoice date. A blank period under any other type passes silently.
                if ("1".equals(type) || "2".equals(type)) {
                    addErrorMessage(entity,ResManager.loadKDString("录入日期不能为空", "AutoTaskBaseValidator_7",
                            "imc-bdm-formplugin",new Object[0]));
                } else if ("3".equals(type) || "4".equals(type)) {
                    addErrorMessage(entity,ResManager.loadKDString("开票日期不能为空", "AutoTaskBaseValidator_11",
                            "imc-bdm-formplugin",new Object[0]));
                }
            }

            DynamicObjectCollection items = task.getDynamicObjectCollection("items");
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = items.get(i);
                    // Row numbers in messages are one-based, so the first item (i = 0) is reported
                    // as row 1. The blank check runs first, so the format check only sees
                    // non-empty tax numbers.
                    if (StringUtils.isBlank(item.getString("confirmtaxno"))) {
                        addErrorMessage(entity,
                                String.format(ResManager.loadKDString("第%1$s行对方企业税号%2$s必填", "AutoTaskBaseValidator_8",
                                        "imc-bdm-formplugin",new Object[0]), i + 1,
                                        item.getString("confirmtaxno")));
                    } else if (!RegexUtil.isNsrsbh(item.getString("confirmtaxno"), true)) {
                        addErrorMessage(entity,
                                String.format(ResManager.loadKDString("第%1$s行对方企业税号%2$s格式有误", "AutoTaskBaseValidator_9",
                                        "imc-bdm-formplugin",new Object[0]), i + 1,
                                        item.getString("confirmtaxno")));
                    }
                    // The name limit is counted through GBKUtils.getGBKLength against 100 bytes,
                    // not with String.length(). A blank name skips the check.
                    if (StringUtils.isNotBlank(item.getString("confirmname")) && GBKUtils.getGBKLength(
                            item.getString("confirmname")) > 100) {
                        addErrorMessage(entity,
                                String.format(ResManager.loadKDString("第%1$s行对方企业名称%2$s超长（100字节）",
                                        "AutoTaskBaseValidator_10","imc-bdm-formplugin",new Object[0]), i + 1,
                                        item.getString("confirmname")));
                    }
                }
            }
        }
    }
}
