/*
 * List plugin for merge rules. When the list opens, it hides the close button and seeds merge rule
 * data through UpdateGoodsInfoTaxClassCodePugin. It also stops the bdctrlchange action whenever
 * the selection includes one fixed record.
 */
package kd.imc.bdm.formplugin.mergeconfig;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.formplugin.goodsinfo.UpdateGoodsInfoTaxClassCodePugin;

/**
 * @Description 合并规则 列表插件
 */
public class BillMergeConfigListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏关闭按钮
        HiddenButtonHelper.hideClose(this,"tblclose");

        // 进入列表页面时检查下合并规则参数和具体数据是否已有
        UpdateGoodsInfoTaxClassCodePugin updateGoodsInfoTaxClassCodePugin=new UpdateGoodsInfoTaxClassCodePugin();
        // updateMergeRules runs only when no invsm_param_configuration row has config_type
        // merge_rule, while updateDefaultMergeRule runs every time the list opens.
        boolean exists = QueryServiceHelper.exists("invsm_param_configuration", new QFilter("config_type", "=","merge_rule").toArray());
        if (!exists){
            updateGoodsInfoTaxClassCodePugin.updateMergeRules();
        }
        //无论列表有无数据都更新
        updateGoodsInfoTaxClassCodePugin.updateDefaultMergeRule();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bdctrlchange".equals(evt.getItemKey())) {
            ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
            // Selecting the row with this fixed primary key, alone or among other rows, throws
            // KDBizException and blocks the action for the whole selection.
            if (Arrays.asList(rows.getPrimaryKeyValues()).contains(1610822718469790720L)){
                throw new KDBizException(ResManager.loadKDString("默认规则不允许变更管控策略。", "BillMergeConfigListPlugin_0","imc-bdm-formplugin", new Object[0]));
            }
        }
    }
}
