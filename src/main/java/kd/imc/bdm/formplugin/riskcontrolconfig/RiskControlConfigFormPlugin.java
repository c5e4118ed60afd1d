/*
 * Maintains a risk-control configuration record and keeps its form in step with the chosen control
 * type and control range. New or loaded data passes through initData, which renders the type,
 * range and scope-unit views and defaults the creating org and number. Later user edits go through
 * propertyChanged, which re-renders those views and resets dependent fields. The two setting
 * buttons open a field-selection dialog, and closedCallBack writes its choice back to the head or
 * item select fields. On save, beforeDoOperation checks the buyer black-list rows and stores the
 * filter grid's condition in filter_tag, which setRangeView reads back only when data is bound.
 */
package kd.imc.bdm.formplugin.riskcontrolconfig;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.table.RiskControlConfigConstant;
import kd.imc.bdm.common.constant.table.RiskControlRangeEnum;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.NumberGenerateUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description:管控参数配置维护单据插件<br/>
 */
public class RiskControlConfigFormPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(RiskControlConfigFormPlugin.class);
    /**
     * 配置范围开始标签
     */
    private static final String SCOPE_START_LABEL = "scopestartlabel";
    /**
     * 配置范围结尾标签
     */
    private static final String SCOPE_END_LABEL = "scopeendlabel";
    /**
     * 单据头设置按钮
     */
    private static final String HEAD_SETTING_BTN = "headsettingbtn";
    /**
     * 单据体设置按钮
     */
    private static final String ITEM_SETTING_BTN = "itemsettingbtn";
    /**
     * 单据头字段
     */
    private static final String LABEL_AP_HEAD_NAMES = "labelapheadnames";
    /**
     * 单据体字段
     */
    private static final String LABEL_AP_ITEM_NAMES = "labelapitemnames";
    /**
     * 重复开票管控布局
     */
    private static final String FLEX_PANEL_AP_REPLAY = "flexpanelapreplay";
    /**
     * 购方黑名单管控布局
     */
    private static final String FLEX_PANEL_AP_BLACK = "flexpanelapblack";
    /**
     * 结果条件
     */
    private static final String FLEX_PANEL_AP_CONDITION = "flexpanelapcondition";

    /**
     * Key of the buyer black-list entry entity. Both duplicate checks read it, and setTypeView
     * empties it when the type is changed.
     */
    public static final String BLACK_ENTITY = "blackentity";

    /**
     * Key of the filter grid. setRangeView rebuilds it for the chosen range, and beforeDoOperation
     * serializes its condition before save.
     */
    public static final String FILTER_CONTROL = "filtercontrol";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on "range" and "type" also reach click(), but only the two setting buttons have a
        // branch there.
        this.addClickListeners(new String[]{"range", "type", HEAD_SETTING_BTN, ITEM_SETTING_BTN});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Passing false means that if a new record already carries a type or range, the dependent
        // data is reset and the default select keys are applied.
        initData(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Passing true keeps the loaded field values and lets setRangeView restore the saved
        // filter condition from filter_tag.
        initData(true);
    }

    /**
     * Type is rendered before range because setTypeView fills the range combo items. When
     * bindInitFlag is false, both setTypeView and setRangeView call clearRangeData, which resets
     * scopeunit, so setScopeUnitView then reads the reset month unit.
     */
    private void initData(boolean bindInitFlag) {
        //设置控制类型
        String type = (String) this.getModel().getValue("type");
        setTypeView(type, bindInitFlag);
        //设置管控范围
        String range = (String) this.getModel().getValue("range");
        setRangeView(range, bindInitFlag);
        //设置范围单位
        String scopeUnit = (String) this.getModel().getValue("scopeunit");
        setScopeUnitView(scopeUnit);
        //设置创建组织
        Object createOrg = this.getModel().getValue("createorg");
        // An empty creating org falls back to the org id of the current request context.
        if (createOrg == null) {
            long orgId = RequestContext.get().getOrgId();
            this.getModel().setValue("createorg", orgId);
        }
        //设置单据编号
        String number = (String) this.getModel().getValue("number");
        // A number is only generated when none exists; RiskControlConfigSaveOp generates another
        // one if a new record's number is already taken.
        if (StringUtils.isEmpty(number)) {
            number = NumberGenerateUtil.generateByPrefixWithRandom("FK", 3);
            this.getModel().setValue("number", number);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined, and its row index is used for the
        // entry-row messages.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int index = changeData.getRowIndex();
        // A change to null or to the same value is ignored, so clearing a field does not re-render
        // its view.
        if (newValue == null || newValue.equals(oldValue)) {
            return;
        }

        switch (name) {
            case "range":
                setRangeView((String) newValue, false);
                break;
            case "type":
                setTypeView((String) newValue, false);
                break;
            case "scopeunit":
                setScopeUnitView((String) newValue);
                break;
            case "headselectflag":
                // Checking the flag fills the head select keys with the default field list if they
                // are empty; unchecking clears both keys and names.
                setSelectFlagView(newValue, "headselectkeys", "headselectnames", "salertaxno,buyertaxno,totalamount");
                break;
            case "itemselectflag":
                setSelectFlagView(newValue, "itemselectkeys", "itemselectnames", "goodsname,goodscode,taxrate,taxamount");
                break;
            // Only an empty string reaches this check, because a null new value has already
            // returned above. The row number in the message is 1-based, index + 1.
            case "epname":
                if (StringUtils.isEmpty((String) newValue)) {
                    String errMsg = ResManager.loadKDString(
                            "购方黑名单自定义数据源中第%s行企业名称不能为空",
                            "RiskControlConfigFormPlugin_6", "imc-bdm-formplugin",
                            index + 1
                    );
                    this.getView().showErrorNotification(errMsg);
                }
                break;
            case "taxno":
                // 校验企业税号与企业名称是否重复
                checkBuyerBlackTaxNo(index);
                break;
            default:
                break;
        }
    }

    /**
     * 验证购方黑名单企业税号和名称是否填写规范，以实体行Index为基准校验其他实体行，重复则提示改动实体行
     *
     * @param index 修改实体行
     */
    private void checkBuyerBlackTaxNo(int index) {
        // 校验重复
        DynamicObjectCollection blackListEntity = this.getModel().getEntryEntity(BLACK_ENTITY);
        if (blackListEntity == null || blackListEntity.isEmpty()) {
            return;
        }
        // 不管是否合理先记录当前实体行的企业信息
        String epName = StringUtils.defaultString((String) this.getModel().getValue("epname", index));
        String taxNo = StringUtils.defaultString((String) this.getModel().getValue("taxno", index));
        String errMsg = null;
        for (int i = 0; i < blackListEntity.size(); i++) {
            if (index == i) continue;
            DynamicObject dynamicObject = blackListEntity.get(i);
            String currentTaxNo = StringUtils.defaultString(dynamicObject.getString("taxno"));
            String currentEpName = StringUtils.defaultString(dynamicObject.getString("epname"));
            if (!epName.equals(currentEpName) || !taxNo.equals(currentTaxNo)) continue;
            errMsg = String.format(
                    ResManager.loadKDString(
                            "购方黑名单自定义数据源中第%1$s行企业税号【%2$s】与企业名称【%3$s】重复，请检查。",
                            "RiskControlConfigFormPlugin_7", "imc-bdm-formplugin"
                    ),
                    index + 1, taxNo, epName
            );
            break;
        }
        if (errMsg != null) {
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * 校验购方黑名单企业信息是否合理规范
     *
     * @return 是否存在不合理数据
     */
    private boolean checkBuyerBlackList() {
        // 校验重复
        DynamicObjectCollection blackListEntity = this.getModel().getEntryEntity(BLACK_ENTITY);
        if (blackListEntity == null || blackListEntity.isEmpty()) {
            return false;
        }
        Set<String> dataKeySet = new HashSet<>(blackListEntity.size());
        String errMsg = null;
        for (int i = 0; i < blackListEntity.size(); i++) {
            DynamicObject dynamicObject = blackListEntity.get(i);
            String epName = StringUtils.defaultString(dynamicObject.getString("epname"));
            String taxNo = StringUtils.defaultString(dynamicObject.getString("taxno"));
            if (StringUtils.isEmpty(epName)) {
                errMsg = ResManager.loadKDString(
                        "购方黑名单自定义数据源中第%s行企业名称不能为空",
                        "RiskControlConfigFormPlugin_6", "imc-bdm-formplugin",
                        i + 1
                );
                break;
            }
            // The set key joins name and tax number, so a later row with the same pair is
            // reported, not the first one. With rows (A,1), (B,2), (A,1), row 3 is named.
            String key = epName + " " + taxNo;
            if (dataKeySet.contains(key)) {
                errMsg = String.format(
                        ResManager.loadKDString(
                                "购方黑名单自定义数据源中第%1$s行企业税号【%2$s】与企业名称【%3$s】重复，请检查。",
                                "RiskControlConfigFormPlugin_7", "imc-bdm-formplugin"
                        ),
                        i + 1, taxNo, epName
                );
                break;
            }
            dataKeySet.add(key);
        }
        if (errMsg != null) {
            this.getView().showErrorNotification(errMsg);
            return true;
        }
        return false;
    }

    /**
     * Only selectKeys gets a default when checked; selectNames stays as it is until the field
     * dialog returns.
     */
    private void setSelectFlagView(Object selectValue, String selectKeys, String selectNames, String defaultField) {
        if (Boolean.TRUE.equals(selectValue)) {
            if (ObjectUtils.isEmpty(this.getModel().getValue(selectKeys))) {
                this.getModel().setValue(selectKeys, defaultField);
            }
        } else {
            this.getModel().setValue(selectKeys, null);
            this.getModel().setValue(selectNames, null);
        }
    }

    /**
     * 切换管控范围清除相关数据
     */
    private void clearRangeData() {
        // 清空字段自定义数据
        this.getModel().setValue("headselectkeys", null);
        this.getModel().setValue("headselectnames", null);
        this.getModel().setValue("itemselectkeys", null);
        this.getModel().setValue("itemselectnames", null);
        // 清空范围信息
        this.getModel().setValue("scopeunit", RiskControlConfigConstant.ScopeUnitEnum.SCOPE_UNIT_MONTH.getCode());
        this.getModel().setValue("scopestartvalue", 0);
        this.getModel().setValue("scopeendvalue", 2);
    }

    /**
     * A code with no matching enum leaves both labels unchanged; otherwise both labels show the
     * same unit description.
     */
    private void setScopeUnitView(String scopeUnit) {
        RiskControlConfigConstant.ScopeUnitEnum scopeUnitEnum = RiskControlConfigConstant.ScopeUnitEnum.getScopeUnitEnumByCode(scopeUnit);
        if (scopeUnitEnum != null) {
            Label scopeStartLabel = this.getView().getControl(SCOPE_START_LABEL);
            scopeStartLabel.setText(scopeUnitEnum.getDesc());
            Label scopeEndLabel = this.getView().getControl(SCOPE_END_LABEL);
            scopeEndLabel.setText(scopeUnitEnum.getDesc());
        }
    }

    /**
     * An empty range hides the condition panel and both field-name labels and stops. A range that
     * is not a known form id leaves them visible but skips the labels and filter grid. Otherwise
     * the filter columns come from the range form's entity metadata, limited to the enum's filter
     * set and renamed where SelectFieldEnum has a caption.
     */
    private void setRangeView(String range, boolean bindInitFlag) {
        if (StringUtils.isEmpty(range)) {
            this.getView().setVisible(false, FLEX_PANEL_AP_CONDITION, LABEL_AP_HEAD_NAMES, LABEL_AP_ITEM_NAMES);
            return;
        } else {
            this.getView().setVisible(true, FLEX_PANEL_AP_CONDITION, LABEL_AP_HEAD_NAMES, LABEL_AP_ITEM_NAMES);
        }
        RiskControlRangeEnum riskControlRangeEnum = RiskControlRangeEnum.getRiskControlRangeEnumByFormId(range);
        if (riskControlRangeEnum == null) {
            return;
        }
        // 设置单据名称
        Label labelApHead = this.getView().getControl("labelaphead");
        labelApHead.setText(riskControlRangeEnum.getDesc());
        Label labelApItem = this.getView().getControl("labelapitem");
        labelApItem.setText(riskControlRangeEnum.getDesc());

        // On a user change, the dependent data is cleared and the default head and item select
        // keys are set again right after clearRangeData has emptied them.
        if (!bindInitFlag) {
            //清空字段自定义数据
            clearRangeData();
            this.getModel().setValue("headselectkeys", "salertaxno,buyertaxno,totalamount");
            this.getModel().setValue("itemselectkeys", "goodsname,goodscode,taxrate,taxamount");
        }
        //查询过滤框实体的过滤字段并且过滤加字段
        String formId = riskControlRangeEnum.getFormId();
        ImmutableSet<String> filterSet = riskControlRangeEnum.getFilterSet();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        List<Map<String, Object>> entityColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
        // Columns keep the order in which the entity metadata lists them, not the order of
        // filterSet.
        List<Map<String, Object>> filterColumns = new ArrayList<>(filterSet.size());
        for (Map<String, Object> entityColumn : entityColumns) {
            String fieldName = (String) entityColumn.get("fieldName");
            if (!filterSet.contains(fieldName)) {
                continue;
            }
            RiskControlConfigConstant.SelectFieldEnum selectFieldEnum = RiskControlConfigConstant.SelectFieldEnum.getSelectFieldEnumByCode(fieldName);
            if (selectFieldEnum != null) {
                entityColumn.put("fieldCaption", selectFieldEnum.getName());
            }
            filterColumns.add(entityColumn);
        }
        FilterGrid filterGrid = this.getView().getControl(FILTER_CONTROL);
        // The grid is emptied before its entity is switched, so a condition built for the previous
        // range does not carry over.
        filterGrid.SetValue(Collections.emptyList());
        filterGrid.setEntityNumber(formId);
        filterGrid.setFilterColumns(filterColumns);
        //过滤器对象初始化
        String filterStr = (String) this.getModel().getValue("filter_tag");
        // The stored condition is restored only when data is bound; after a user picks a new range
        // the grid stays empty.
        if (StringUtils.isNotBlank(filterStr) && bindInitFlag) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        this.getView().updateView(FILTER_CONTROL);
    }

    /**
     * An empty type hides the tips and both type panels and returns before the range combo items
     * are set. Otherwise "buyerBlackList" selects the black-list panel and ranges. Any other
     * non-empty type shows the repeat-invoicing panel and its ranges.
     */
    private void setTypeView(String type, boolean bindInitFlag) {
        ComboEdit comboEdit = this.getView().getControl("type");
        if (StringUtils.isEmpty(type)) {
            comboEdit.hideTips();
            this.getView().setVisible(false, FLEX_PANEL_AP_BLACK, FLEX_PANEL_AP_REPLAY);
            return;
        }
        if (!bindInitFlag) {
            //清空字段自定义数据
            clearRangeData();
            // Changing the type also removes every black-list row, unlike a range change, which
            // keeps them.
            this.getModel().deleteEntryData(BLACK_ENTITY);
            this.getModel().setValue("headselectkeys", "salertaxno,buyertaxno,totalamount");
            this.getModel().setValue("itemselectkeys", "goodsname,goodscode,taxrate,taxamount");
        }

        boolean blackListFlag = "buyerBlackList".equals(type);
        LocaleString content = blackListFlag ?
                ResManager.getLocaleString(
                        "配置后，开票数据的购方信息为黑名单企业，将按管控强度控制",
                        "RiskControlConfigFormPlugin_5", "imc-bdm-formplugin"
                ) :
                ResManager.getLocaleString(
                        "按重复开票比对规则，比对开票数据和已开票数据，比对一致时，按管控强度阻断操作",
                        "RiskControlConfigFormPlugin_4", "imc-bdm-formplugin"
                );
        Tips tips = new Tips();
        tips.setTitle(ResManager.getLocaleString("管控说明", "RiskControlConfigFormPlugin_3", "imc-bdm-formplugin"));
        tips.setContent(content);
        tips.setType("text");
        comboEdit.addTips(tips);
        this.getView().setVisible(blackListFlag, FLEX_PANEL_AP_BLACK);
        this.getView().setVisible(!blackListFlag, FLEX_PANEL_AP_REPLAY);

        // The field-name labels are shown only when a range is already chosen, matching
        // setRangeView's visibility rule.
        boolean hasRange = StringUtils.isNotEmpty((String) this.getModel().getValue("range"));
        getView().setVisible(hasRange, LABEL_AP_HEAD_NAMES, LABEL_AP_ITEM_NAMES);
        // 设置管控范围下拉选项
        setRangeList(blackListFlag);
    }

    /**
     * 配置对应的范围
     *
     * @param blackListFlag 是否是购方黑名单
     */
    private void setRangeList(boolean blackListFlag) {
        ImmutableSet<RiskControlRangeEnum> currentSet = blackListFlag ?
                RiskControlRangeEnum.BLACK_LIST_RANGE_ENUM :
                RiskControlRangeEnum.ANTI_REPLAY_RANGE_ENUM;
        List<ComboItem> comboItems = new ArrayList<>(currentSet.size());
        for (RiskControlRangeEnum riskControlRangeEnum : currentSet) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(riskControlRangeEnum.getDesc()));
            comboItem.setValue(riskControlRangeEnum.getFormId());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = getControl("range");
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void click(EventObject evt) {
        // The range is read for every click, but it is only used by the two setting-button
        // branches.
        Control control = (Control) evt.getSource();
        String range = (String) this.getModel().getValue("range");
        switch (control.getKey()) {
            case HEAD_SETTING_BTN:
                openFieldConfigPage(range, false);
                break;
            case ITEM_SETTING_BTN:
                openFieldConfigPage(range, true);
                break;
            default:
                break;

        }
    }

    /**
     * @param formId      单据id
     * @param itemFlag    是否是单据体
     */
    private void openFieldConfigPage(String formId, boolean itemFlag) {
        RiskControlRangeEnum riskControlRangeEnum = RiskControlRangeEnum.getRiskControlRangeEnumByFormId(formId);
        if (riskControlRangeEnum == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先选择管控范围！",
                    "RiskControlConfigFormPlugin_0", "imc-bdm-formplugin"
            ));
            return;
        }

        // 获取已勾选的字段
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("formId", formId);
        String selectKeys = "headselectkeys";
        String selectNames = "headselectnames";
        String detailTitle = ResManager.loadKDString("【单据头】", "RiskControlConfigFormPlugin_1", "imc-bdm-formplugin");
        if (itemFlag) {
            customParam.put("itemId", riskControlRangeEnum.getItemId());
            detailTitle = ResManager.loadKDString("【单据体】", "RiskControlConfigFormPlugin_2", "imc-bdm-formplugin");
            selectKeys = "itemselectkeys";
            selectNames = "itemselectnames";
        }
        customParam.put("selectKeys", selectKeys);
        customParam.put("selectNames", selectNames);
        customParam.put("selectKeysValue", this.getModel().getValue(selectKeys));
        customParam.put("selectNamesValue", this.getModel().getValue(selectNames));

        // The title joins the range description with the head or item suffix. closedCallBack
        // recognizes the dialog's return by this same "bdm_risk_ct_field_config" string.
        ViewUtil.openDialog(this, riskControlRangeEnum.getDesc() + detailTitle, customParam, "bdm_risk_ct_field_config", "bdm_risk_ct_field_config");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("bdm_risk_ct_field_config")) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

            if (returnData == null) {
                return;
            }
            // selectKeys and selectNames carry back the model field names passed in customParam,
            // so the same callback serves both the head and the item fields.
            String selectKeys = String.valueOf(returnData.get("selectKeys"));
            String selectNames = String.valueOf(returnData.get("selectNames"));

            String selectKeysValue = String.valueOf(returnData.get("displaySelectKeys"));
            String selectNamesValue = String.valueOf(returnData.get("displaySelectNames"));
            // Non-empty display names are stored with a leading underscore; for example, "A,B" is
            // saved as "_A,B".
            if (StringUtils.isNotEmpty(selectNamesValue)) {
                selectNamesValue = "_" + selectNamesValue;
            }
            this.getModel().setValue(selectKeys, selectKeysValue);
            this.getModel().setValue(selectNames, selectNamesValue);
        }
    }

    /**
     * 保存前，将过滤器对象转化为字符串
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "save" operation is handled, matched without regard to case. The black-list
        // check sets the cancel flag, but the filter string is still written to filter_tag
        // afterwards.
        if (StringUtils.equalsIgnoreCase("save", ((FormOperate) args.getSource()).getOperateKey())) {
            args.setCancel(checkBuyerBlackList());
            //保存查询条件
            FilterGrid filterGrid = this.getView().getControl(FILTER_CONTROL);
            String filterStr = SchemeHelper.getFilterStr(filterGrid);
            this.getModel().setValue("filter_tag", filterStr);
            //将查询条件转为过滤条件
            String range = (String) this.getModel().getValue("range");
            SchemeHelper.getQFilerByTag(filterStr, range);
        }
    }


}
