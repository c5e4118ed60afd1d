/*
 * Drives the goods info edit form by restricting base data lookups and keeping the tax fields
 * consistent. In before-bind and after-bind it sets up the filter grid and restores it from the
 * JSON in filter_tag, and on save it writes the grid back into filter_tag. Changes to tax code,
 * privilege flag, tax rate and privilege type are handled in propertyChanged, and values written
 * through the model there can re-enter that handler, so the cases feed one another. Lookups for
 * the base unit are limited to units of the material on the selected entry row, and picking a
 * material fills that row.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller.GoodsInfoUintController;

public class GoodsInfoEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Key of the entry grid; it supplies the selected row for unit lookups and the row count
     * checked when a material is chosen.
     */
    public static final String ENTRYENTITY = "bdm_goods_info_item";
    public static final String MATERIAL_TYPE = "materialtype";
    public static final String SOURCE_TYPE = "sourcetype";

    @Override
    public void registerListener(EventObject e) {
        // Only taxcode and baseunit get custom filters in beforeF7Select, and only baseunit is
        // handled in afterF7Select; the other keys get listeners that do nothing extra.
        addBeforeAndAfterF7SelectListener(
                "taxcode", "material_no", MATERIAL_TYPE, "expenseitem", "baseunit"
        );
    }

    private void addBeforeAndAfterF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(key);
            // getControl can return null for a key that is not on this form, so such keys are
            // skipped instead of throwing on the listener calls.
            if (null != basedataEdit) {
                basedataEdit.addBeforeF7SelectListener(this);
                basedataEdit.addAfterF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtercontrol");
        List<String> fieldKeys = SchemeHelper.getFieldKeys();
        // The material type name field is dropped from the shared field list, so the grid never
        // offers it as a filter column.
        fieldKeys.remove(MATERIAL_TYPE + ".name");
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
    }

    @Override
    public void afterBindData(EventObject e) {
        setFilterGrid();
        DynamicObject goodsInfo = this.getModel().getDataEntity();
        // Rebuilds the tax rate choices for the loaded record; a null privilegetype becomes the
        // text "null", which matches none of the localized type labels.
        setRate(goodsInfo.getDynamicObject("taxcode"), goodsInfo.get("privilegetype") + "");
        //设置过滤框之后设置该flag为false
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    private void setFilterGrid() {
        // filter_tag holds the FilterCondition as JSON, written by beforeDoOperation on save; a
        // blank tag leaves the grid as beforeBindData set it up.
        String filterTag = (String) getModel().getValue("filter_tag");
        FilterCondition filterCondition = null;
        if (StringUtils.isNotBlank(filterTag)) {
            filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        }

        if (filterCondition != null) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtercontrol");
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The grid's filter is serialized into filter_tag before the save runs, so it is stored
        // with the record and can be restored by setFilterGrid on the next load.
        if (StringUtils.equalsIgnoreCase("save", ((FormOperate) args.getSource()).getOperateKey())) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtercontrol");
            String filterStr = SchemeHelper.getFilterStr(filterGrid);
            getModel().setValue("filter_tag", filterStr);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The list starts empty and each helper adds its filters and hands it to the event; keys
        // other than taxcode and baseunit get no custom filter.
        List<QFilter> list = Lists.newArrayList();
        if ("taxcode".equals(key)) {
            openErTaxClassCode(list, evt);
        }
        if ("baseunit".equals(key)) {
            openErBaseUnit(list, evt);
        }

    }

    private void openErTaxClassCode(List<QFilter> list, BeforeF7SelectEvent evt) {
        // Limits the tax code lookup to records whose sumitem equals "0".
        QFilter qFilter = new QFilter("sumitem", "=", "0");
        list.add(qFilter);
        evt.setCustomQFilters(list);
    }

    private void openErBaseUnit(List<QFilter> list, BeforeF7SelectEvent evt) {
        // Assumes at least one row of the entry grid is selected; only the first selected row is
        // used.
        int selectRow = this.getSelectRows()[0];

        IDataModel model = this.getModel();
        String sourceType = (String) model.getValue(SOURCE_TYPE, selectRow);

        // Three checks in order: the row's source type must be the material code, a material must
        // be chosen, and that material must have a base unit; any failure shows an error and
        // cancels the lookup.
        if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(sourceType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("计量单位仅提供物料使用", "GoodsInfoEditPlugin_12", "imc-bdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        DynamicObject material = (DynamicObject) model.getValue("material_no", selectRow);
        if (null == material) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择物料后操作", "GoodsInfoEditPlugin_13", "imc-bdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        DynamicObject baseUnit = material.getDynamicObject("baseunit");

        if (null == baseUnit) {
            this.getView().showErrorNotification(ResManager.loadKDString("该物料没有基本单位，不允许操作", "GoodsInfoEditPlugin_14", "imc-bdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        List<Object> pks = Lists.newArrayListWithCapacity(list.size());

        // The allowed ids are the material's base unit plus every measureunitid returned for the
        // material; for example base unit A with conversion units B and C gives the filter id in
        // [A, B, C].
        pks.add(baseUnit.getPkValue());
        DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), null);
        for (DynamicObject unit : units) {
            pks.add(unit.getDynamicObject("measureunitid").getPkValue());
        }
        list.add(new QFilter("id", "in", pks));

        evt.setCustomQFilters(list);
    }


    /**
     * Returns the indices of the rows selected in the entry grid.
     */
    private int[] getSelectRows() {
        EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
        return grid.getSelectRows();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "taxcode":
                // A cleared tax code returns at once; otherwise the privilege flag is reset to
                // "0", the type is cleared and locked, and the code's rate is copied with trailing
                // zeros stripped, e.g. 0.130 becomes 0.13.
                DynamicObject taxCode = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isBlank(taxCode)) {
                    return;
                }
                getModel().setValue("privilegeflag", "0");
                getModel().setValue("privilegetype", "");
                this.getView().setEnable(Boolean.FALSE, "privilegetype");
                if (StringUtils.isNotBlank(taxCode.getString("taxrate"))) {
                    getModel().setValue("taxrate", taxCode.getBigDecimal("taxrate").stripTrailingZeros());
                }
                // For tax codes in the product oil list, the current unit is checked and a tip is
                // shown if it is not an allowed oil unit.
                if (Arrays.asList(GoodsInfoConstant.getProductOilTaxCode()).contains(taxCode.getString("number"))) {
                    String unit = (String) this.getModel().getValue("unit");
                    isOil(unit);
                }
                break;
            case "privilegeflag":
                String flag = (String) e.getChangeSet()[0].getNewValue();
                // Turning the flag off restores the rate from the tax code; a stripped rate of
                // "0.1" is replaced by the TEN_PERCENT value so it matches that rate's stored
                // form.
                if (flag.equals("0")) {
                    getModel().setValue("privilegetype", "");
                    Object taxRateCode = getModel().getValue("taxcode");
                    if (null != taxRateCode && StringUtils.isNotBlank(((DynamicObject) taxRateCode).getString("taxrate"))) {
                        DynamicObject taxRateObj = (DynamicObject) taxRateCode;
                        String taxRateStr = taxRateObj.getBigDecimal("taxrate").stripTrailingZeros().toPlainString();
                        if ("0.1".equals(taxRateStr)) {
                            taxRateStr = TaxRate.TEN_PERCENT.getRateValue();
                        }
                        getModel().setValue("taxrate", taxRateStr);
                    }

                    this.getView().setEnable(Boolean.FALSE, "privilegetype");
                    return;
                }
                // Reached only for flags other than "0", so in setPrivilegeType the else branch
                // runs only for values that are neither "0" nor "1".
                setPrivilegeType(flag);
                break;
            case "taxrate":
                // An empty rate returns; a zero rate with the flag off locks the type to the
                // single zero-rate item, while a non-zero rate clears the type only if it was that
                // zero-rate label.
                String rate = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isEmpty(rate)) {
                    return;
                }
                String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin", new Object[0]);
                if (BigDecimal.ZERO.compareTo(new BigDecimal(rate)) == 0) {
                    if ("0".equals(getModel().getValue("privilegeflag"))) {
                        ComboEdit comboEdit = (ComboEdit) this.getControl("privilegetype");
                        comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(zeroRateType), zeroRateType)));
                        getModel().setValue("privilegetype", zeroRateType);
                        this.getView().setEnable(Boolean.FALSE, "privilegetype");
                    }
                } else {
                    if (zeroRateType.equals(getModel().getValue("privilegetype"))) {
                        getModel().setValue("privilegetype", "");
                    }
                }
                break;
            case "privilegetype":
                // Rebuilds the rate choices from the current tax code using the newly chosen type.
                setRate((DynamicObject) getModel().getValue("taxcode"), e.getChangeSet()[0].getNewValue() + "");
                break;
            case "material_no":
                setItemViewByRestoreData(e.getChangeSet()[0]);
                break;
            case SOURCE_TYPE:
                clearRelateField(e.getChangeSet()[0]);
                break;
            default:
        }
    }


    /**
     * 设置税率
     *
     * @param taxcode
     * @param privilegeType
     */
    private void setRate(DynamicObject taxcode, String privilegeType) {
        // Without a tax code the rate combo is left unchanged.
        if (taxcode == null) {
            return;
        }
        // The base set of rates comes from the privilege type; the tax code's own rate is added in
        // percent form only when it is non-zero and the type is not exempt, untaxed or zero-rate.
        Set<String> taxRateSet = TaxRateUtil.setRate(privilegeType);
        // 还需加上税收分类编码的税率
        BigDecimal taxCodeRate = taxcode.getBigDecimal("taxrate");
        String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin", new Object[0]);
        String exemptType = ResManager.loadKDString("免税", "GoodsEditPlugin_1", "imc-bdm-formplugin", new Object[0]);
        String untaxedType = ResManager.loadKDString("不征税", "GoodsEditPlugin_2", "imc-bdm-formplugin", new Object[0]);
        if (taxCodeRate != null) {
            if (!privilegeType.equals(exemptType) && !privilegeType.equals(untaxedType) && !privilegeType.equals(zeroRateType)) {
                if (taxCodeRate.compareTo(BigDecimal.ZERO) != 0) {
                    taxRateSet.add(TaxRateUtil.convertPercentTaxRate(taxCodeRate.stripTrailingZeros().toPlainString()));
                }
            }
        }
        // Blank entries are dropped and the rest sorted by the number before the last character,
        // so "9%", "13%", "6%" become 6%, 9%, 13%.
        List<String> list = taxRateSet.stream().filter(StringUtils::isNotBlank).sorted(Comparator.comparing(rate -> Double.parseDouble(rate.substring(0, rate.length() - 1)))).collect(Collectors.toList());
        List<ComboItem> items = new ArrayList<>(list.size());
        // Each item shows the percent form and stores the point form from percent2Point.
        list.forEach(rate -> items.add(new ComboItem(new LocaleString(TaxRateUtil.convertPercentTaxRate(rate)), TaxRateUtil.percent2Point(rate))));
        ComboEdit comboEdit = (ComboEdit) this.getControl("taxrate");
        comboEdit.setComboItems(items);

        // Runs after the combo is rebuilt so the value it writes is one of the new items; the lock
        // check below then reads the type from the model, which that call may have set.
        setTaxRateValueByPrivilegetype(privilegeType);

        String simpleLevy = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin", new Object[0]);
        //当特许权使用类型是简易征收的时候，锁定下税率的控件
        if (String.valueOf(this.getModel().getValue("privilegetype")).contains(simpleLevy)) {
            this.getView().setEnable(Boolean.FALSE, "taxrate");
        } else {
            this.getView().setEnable(Boolean.TRUE, "taxrate");
        }
    }

    /*
     单位不是成品油允许的单位时给出提示
     */
    protected void isOil(String unit) {
        // A unit not in the oil unit list, including a null one, brings up a tip that stays for
        // 2000 ms.
        if (!Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(unit)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！", "GoodsInfoEditPlugin_19", "imc-bdm-formplugin", new Object[0]), 2000);
        }
    }

    /**
     * 根据特许权使用类型，设置税率值
     *
     * @param text
     */
    private boolean setTaxRateValueByPrivilegetype(String text) {
        String simpleLevy = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin", new Object[0]);
        String reducedSimpleLevy = ResManager.loadKDString("简易征收减按", "GoodsEditPlugin_4", "imc-bdm-formplugin", new Object[0]);
        String ratePrefix = ResManager.loadKDString("按", "GoodsEditPlugin_5", "imc-bdm-formplugin", new Object[0]);
        String rateSuffix = ResManager.loadKDString("%简易征收", "GoodsEditPlugin_6", "imc-bdm-formplugin", new Object[0]);
        // 是简易征收
        if (text.contains(simpleLevy)) {
            getModel().setValue("privilegetype", text);
            if (text.contains(reducedSimpleLevy)) {
                text = "1.5";
            } else {
                text = text.replace(ratePrefix, "");
                text = text.replace(rateSuffix, "");
            }
            if (BigDecimalUtil.isNumber(text)) {
                // Division by 100 with no scale or rounding, which is exact for these decimal
                // inputs, e.g. "1.5" becomes "0.015".
                String rateValue = new BigDecimal(text).divide(new BigDecimal("100")).toPlainString();
                getModel().setValue("taxrate", rateValue);
            }
            // Returns true for any simple-levy text, even when no numeric rate could be parsed and
            // the rate was left unchanged.
            return true;
        } else {
            String exemptType = ResManager.loadKDString("免税", "GoodsEditPlugin_1", "imc-bdm-formplugin", new Object[0]);
            String untaxedType = ResManager.loadKDString("不征税", "GoodsEditPlugin_2", "imc-bdm-formplugin", new Object[0]);
            // Exempt and untaxed types force the rate to "0"; any other non-simple-levy text
            // leaves the rate alone.
            if (exemptType.equals(text) || untaxedType.equals(text)) {
                getModel().setValue("taxrate", "0");
            }
        }
        return false;
    }

    /**
     * 根据特许权是否使用，设置特许权使用类型控件是否可用以及赋值
     *
     * @param privilegeFlag
     */
    private void setPrivilegeType(String privilegeFlag) {
        if ("1".equals(privilegeFlag)) {
            this.getView().setEnable(Boolean.TRUE, "privilegetype");
        } else {
            String taxRate = (String) getModel().getValue("taxrate");
            // With the flag off, a zero rate restores the single zero-rate item as the type; any
            // other rate clears the type, and in both cases the field is locked.
            if (StringUtils.isNotBlank(taxRate) && BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
                ComboEdit comboEdit = (ComboEdit) this.getControl("privilegetype");
                String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin", new Object[0]);
                comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(zeroRateType), zeroRateType)));
                getModel().setValue("privilegetype", zeroRateType);
            } else {
                getModel().setValue("privilegetype", "");
            }
            this.getView().setEnable(Boolean.FALSE, "privilegetype");
        }
    }

    /**
     * 设置简易征收
     *
     * @param zzstsgl
     */
    private void setJAJZ(String zzstsgl) {
        String simpleLevy = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin", new Object[0]);
        if (StringUtils.isNotBlank(zzstsgl) && zzstsgl.contains(simpleLevy)) {
            // Splits on the Chinese enumeration comma and applies the first part that
            // setTaxRateValueByPrivilegetype treats as simple levy.
            String[] arr = zzstsgl.split("、");
            for (String part : arr) {
                if (setTaxRateValueByPrivilegetype(part)) break;
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        if ("baseunit".equals(((Control) event.getSource()).getKey())) {
            // The chosen unit is handed to the controller together with the first selected row,
            // the same row used to filter the lookup.
            GoodsInfoUintController.setSelectBasisUint(this, event, this.getSelectRows()[0]);
        }
    }

    /**
     * 根据还原的商品和服务信息更新界面信息
     */
    private void setItemViewByRestoreData(ChangeData changeData) {
        DynamicObject material = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        // Clearing the material also clears the row's name, model number, unit and conversion
        // rate.
        if (material == null) {
            model.setValue("material_name", "", rowIndex);
            model.setValue("material_modelnum", "", rowIndex);
            // 计量单位清空
            model.setValue("baseunit", null, rowIndex);
            // 数量换算率清空
            model.setValue("modelnum_rate", "", rowIndex);
            return;
        }

        model.setValue("material_name", material.getString("name"), rowIndex);
        model.setValue("material_modelnum", material.getString("modelnum"), rowIndex);
        // 设置来源类型
        model.setValue(SOURCE_TYPE, GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode(), rowIndex);

        // 计量单位
        model.setValue("baseunit", material.get("baseunit"), rowIndex);
        // 默认数量换算率为1
        model.setValue("modelnum_rate", "1", rowIndex);


        DynamicObjectCollection items = this.getModel().getEntryEntity(ENTRYENTITY);
        // Header name, specifications and unit follow the material only when the entry has exactly
        // one row; the name is filled only if blank, while specifications and unit are always
        // overwritten.
        if (items.getRowCount() == 1) {
            OrmLocaleValue goodsName = (OrmLocaleValue) this.getModel().getValue("name");
            if (goodsName == null || StringUtils.isBlank(goodsName.toString())) {
                model.setValue("name", material.getString("name"));
            }
            model.setValue("specifications", material.getString("modelnum"));
            model.setValue("unit", material.getString("baseunit.name"));
        }
    }

    private void clearRelateField(ChangeData changeData) {
        String sourceType = (String) changeData.getNewValue();

        IDataModel model = this.getModel();
        // Only a change to the material source type clears these fields, and they are set without
        // a row index; other source types leave them as they are.
        if (GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode()
                .equals(sourceType)) {
            model.setValue("material_name", "");
            model.setValue("modelnum_code", "");
            model.setValue("modelnum_unit", "");
            model.setValue("modelnum_rate", "");
        }
    }

}
