/*
 * Updates the base unit and conversion rate on goods-info invoicing items for the organizations
 * and materials picked on the form, when the OK button is clicked. It loads goods info for the
 * chosen organizations and walks their material-sourced items. For each selected material it takes
 * the unit at the chosen row of that material's unit records. It saves the changed records in one
 * batch, then shows one message with success and failure counts and the collected failure reasons.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller.GoodsInfoUintController;

/**
 * 更新商品信息单位换算率 表单插件
 */
public class UpdateUnitRatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The same key is registered for item clicks and plain clicks, but only click is
        // overridden here, so only plain clicks reach updateRate.
        this.addItemClickListeners(new String[]{"btnok"});
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            updateRate();
        }
    }

    private void updateRate() {
        // Both fields are multi-select basedata collections; each entry wraps the real record
        // under fbasedataid, which is why the primary keys and numbers are read through it.
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("bdmorg");
        DynamicObjectCollection selectMaterials = (DynamicObjectCollection) getModel().getValue("material");
        List<Object> selectMaterialsPks = Lists.newArrayList();
        List<String> selectMaterialsNumberLists = Lists.newArrayList();
        List<Object> selectOrgPks = orgs.stream().map(e -> e.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // 单位选择
        int row = (int) getModel().getValue("row");

        for (DynamicObject selectMaterial : selectMaterials) {
            selectMaterialsPks.add(selectMaterial.getDynamicObject("fbasedataid").getPkValue());
            selectMaterialsNumberLists.add(selectMaterial.getDynamicObject("fbasedataid").getString("number"));
        }

        // Goods info is filtered by organization only; materials are matched per item inside the
        // loop.
        QFilter qFilter = new QFilter("org", "in", selectOrgPks);
        DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info"
                , GoodsInfoConstant.SELECT_PROPERTIES, qFilter.toArray());
        // Any of these checks stops the update with a tip, and nothing is saved.
        if (CollectionUtils.isEmpty(selectOrgPks)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织进行修改", "UpdateUnitRatePlugin_0", "imc-bdm-formplugin"));
            return;
        }
        if (CollectionUtils.isEmpty(selectMaterialsPks)) {
            getView().showTipNotification(ResManager.loadKDString("请选择物料进行修改", "UpdateUnitRatePlugin_1", "imc-bdm-formplugin"));
            return;
        }
        if (goodsInfos.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有查询到可修改信息", "UpdateUnitRatePlugin_2", "imc-bdm-formplugin"));
            return;
        }

        List<DynamicObject> updateList = Lists.newArrayListWithCapacity(goodsInfos.length);

        StringBuilder sb = new StringBuilder();

        Set<String> materialSet = Sets.newHashSet();
        int failCount = 0;
        // isUpdate marks whether any item of this record changed, so a record with several
        // matching items is still saved only once.
        for (DynamicObject goodsInfo : goodsInfos) {
            boolean isUpdate = false;
            DynamicObjectCollection items = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : items) {
                if (GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getString("sourcetype"))) {
                    // Every material-sourced number is recorded here, before the selection check,
                    // so the later loop can tell which selected materials have no invoicing item
                    // at all.
                    materialSet.add(item.getDynamicObject("material_no").getString("number"));
                    //不是选中的物料
                    Object pkValue = item.getDynamicObject("material_no").getPkValue();
                    if (!selectMaterialsPks.contains(pkValue)) {
                        continue;
                    }
                    //查询物料的换算率记录，按所选行取对应单位
                    DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(pkValue, null);
                    // Example: with row 3 and only two unit records, this item fails and is
                    // reported. With row 2, units[1] is used.
                    if (units.length < row) {
                        failCount++;
                        sb.append(String.format(ResManager.loadKDString("[%1$s]组织下的物料:%2$s 未找到单位信息，请核实", "UpdateUnitRatePlugin_6",
                                "imc-bdm-formplugin"), goodsInfo.getString("org.name"), item.getString("material_no.name")))
                                .append(System.lineSeparator());
                        continue;
                    }
                    // The item's base unit and rate are overwritten in memory and persist only
                    // through the batch update below.
                    DynamicObject unit = units[row - 1];
                    // 更换物料基本计量单位
                    item.set("baseunit", unit.get("measureunitid"));
                    // 获取换算率
                    String modelNumRate = GoodsInfoUintController.getModelNumRate(unit);
                    item.set("modelnum_rate", modelNumRate);
                    isUpdate = true;
                }
            }
            if (isUpdate) {
                updateList.add(goodsInfo);
            }
        }
        // Each selected material with no material-sourced item in the loaded records adds one
        // failure. Its number is reported, since no organization or item name is available for it.
        for (String number : selectMaterialsNumberLists) {
            if (!materialSet.contains(number)) {
                sb.append(String.format(ResManager.loadKDString("物料编码：%s 未配置开票项，请核实", "UpdateUnitRatePlugin_4", "imc-bdm-formplugin"), number)).append(System.lineSeparator());
                failCount++;
            }
        }
        // The save is skipped when nothing matched, so an empty array is never passed to the
        // update.
        if (!CollectionUtils.isEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        // The success count is the number of goods-info records saved, not items, while the
        // failure count mixes failed items and unconfigured materials.
        getView().showMessage(String.format(ResManager.loadKDString("成功更新%1$s条数据,失败%2$s条", "UpdateUnitRatePlugin_7", "imc-bdm-formplugin"), updateList.size(), failCount), sb.toString(), MessageTypes.Commit);
    }
}
