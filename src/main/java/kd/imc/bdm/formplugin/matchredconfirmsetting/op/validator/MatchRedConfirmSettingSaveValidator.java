/*
 * Save validator for the red confirmation matching setting, requiring at least one confirmation
 * state, at least one confirmation source and an entry date on each record. Each failed check
 * throws KDBizException instead of adding a per-record message, so the first bad record stops the
 * loop and later records are not examined.
 */
package kd.imc.bdm.formplugin.matchredconfirmsetting.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class MatchRedConfirmSettingSaveValidator extends AbstractValidator {


    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject config = entity.getDataEntity();

            // Fails only when all four state flags are false; any single one checked lets the
            // record pass.
            boolean isNoChooseConfirm = (!config.getBoolean("noneedconfirm") && !config.getBoolean("bothconfirm")
                    && !config.getBoolean("buyerconfirm") && !config.getBoolean("salerconfrim"));
            if (isNoChooseConfirm) {
                throw new KDBizException(ResManager.loadKDString("请选择可匹配的确认单状态", "MatchRedConfirmSettingSaveValidator_0", "imc-bdm-formplugin", new Object[0]));
            }

            // Same rule for sources: at least one of taxdownload, new or apiinterface must be set.
            boolean isNoChooseSource = (!config.getBoolean("taxdownload") && !config.getBoolean("new")
                    && !config.getBoolean("apiinterface"));
            if (isNoChooseSource) {
                throw new KDBizException(ResManager.loadKDString("请选择可匹配的确认单来源", "MatchRedConfirmSettingSaveValidator_1", "imc-bdm-formplugin", new Object[0]));
            }

            String uploadTime = config.getString("uploadtime");
            if(StringUtils.isBlank(uploadTime)){
                throw new KDBizException(ResManager.loadKDString("请选择可匹配确认单录入日期", "MatchRedConfirmSettingSaveValidator_2", "imc-bdm-formplugin", new Object[0]));
            }
        }

    }
}
