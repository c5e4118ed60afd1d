/*
 * Configures a remark rule for sim_original_bill records: a filter grid holds the condition for
 * which bills the rule applies to, and the name rule holds comma-separated field keys with their
 * display text in showname. beforeBindData builds the filterable field list and hands the saved
 * filter_tag to SchemeHelper. afterBindData reads it back into the grid and fills defaults.
 * Toolbar clicks either save, which serialises the grid back into filter_tag, or open a
 * field-selection dialog whose result closedCallBack writes into namerule. The page cache carries
 * the EDIT flag from afterBindData to save, and the dialog's selection under a per-org,
 * per-remark-type key.
 */
package kd.imc.bdm.formplugin.remarksetting;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.RemarkSettingConstant;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.FieldSelectHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RemarkHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 备注设置 插件
 */
public class RemarkSettingPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener {

    /**
     * Always removed from the filter grid's field list, whatever the remark filter configuration
     * says.
     */
    private static ImmutableSet<String> FILTER_EXCLUDE_COMMON_FIELD = new ImmutableSet.Builder<String>()
            .add("confirmstate", "validstate", "split", "priority", "taxationstyle", "billproperties", "splitormergeflag", "billstatus", "billsource"
            , "splitrule", "mergerule")
            .add("surplusamount", "mainissuedamount", "mainissuedtax", "confirmamount", "taxadjust", "maintaxdeviation", "surplustax", "oldtotalamount")
            .add("terminalno", "biztype", "originbillseq", "mergekey", "oribuyername", "oribuyeraddr", "oribuyerbank", "customname", "exchangerate", "exchangedate", "currency",
                    "auditsuggestion", "goodstype", "botptype")
            .add("materialtypebase", "billtypebase", "taxorg", "auditor", "auditdate", "sim_original_bill_item", "wxid", "redflushblue", "settlementorgbase", "capitalorgbase")
            .add("orgid", "settlementorg", "salesorg", "capitalorg", "salesorgbase")
            .build();

    /**
     * Used only when reading the remark filter configuration throws; a blank configuration adds
     * nothing from this set.
     */
    private static ImmutableSet<String> FILTER_EXCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("salername", "salertaxno", "saleraddr", "salerbank", "payee", "reviewer", "drawer")
            .add("purchasername", "purchasercontact", "purchaserphone", "suppliername", "suppliercontact", "supplierphone")
            .add("deduction", "blueinvoicecode", "blueinvoiceno", "infocode", "createdate", "specialtype", "billno", "originalissuetime", "applicant")
            .add("billtaxrate", "invoiceamount", "totalamount", "totaltax", "hsbz")
            .build();

    /**
     * Header fields hidden from the invoice remark field dialog and left out of the key-to-name
     * map used for showname; the builder keeps the repeated materialtypebase only once.
     */
    private static ImmutableSet<String> REMARK_BILL_EXCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("confirmstate", "validstate", "split", "priority", "taxationstyle", "billproperties", "splitormergeflag", "billstatus", "billsource"
                    , "buyerproperty", "hsbz")
            .add("surplusamount", "mainissuedamount", "mainissuedtax", "confirmamount", "taxadjust", "maintaxdeviation", "surplustax", "oldtotalamount")
            .add("terminalno", "biztype", "originbillseq", "mergekey", "auditsuggestion", "goodstype", "specialtype", "orgid")
            .add("oribuyername", "oribuyeraddr", "oribuyerbank", "customname", "exchangerate", "exchangedate", "currency", "applicant", "invoicetype")
            .add("billhead_lk", "wxid", "auditor", "auditdate", "materialtypebase", "billtypebase", "sim_original_bill_item")
            .add("customnameid", "settlementorg", "salesorg", "capitalorg", "salesorgbase", "settlementorgbase", "capitalorgbase", "redflushblue", "taxorg",
                    "materialtypebase")
            .build();

    /**
     * Entry fields hidden when the remark type uses the sim_original_bill_item detail fields
     * instead of header fields.
     */
    private static ImmutableSet<String> REMARK_ITEM_EXCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("billsourceid", "sim_original_bill_item_lk", "taxratecodeid", "goodsid")
            .add("deductedpk", "combineamount", "remainvalidamount", "remainvalidtax", "remainvalidnum")
            .add("taxdeviation", "amountdeviation", "numdeviation", "discountamount", "discountrate")
            .add("policylogo", "rowtype", "issuedamount", "issuedtax", "issuedtotaltaxamount", "seq")
            .add("oriunitprice", "oriunit", "origoodsname", "orinum", "orispecification")
            .build();

    /**
     * Form key of the dialog opened by openFieldSetPage.
     */
    private static final String FIELD_SELECT_MODAL = "bdm_mail_field_setting";

    /**
     * Action id that ties the dialog opened by openFieldSetPage to the branch in closedCallBack.
     */
    private static final String FILE_NAME_CALLBACK = "fileNameCallBack";

    /**
     * Used as both the page cache key and its value, so save only needs to test for a non-blank
     * entry.
     */
    private static final String EDIT = "EDIT";

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        Set<String> remarkFilterFieldSet = getRemarkFilterFieldSet();

        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("sim_original_bill").getProperties();
        // Keeps only top-level property names of sim_original_bill that are not excluded; e.g. a
        // configuration of "billno,drawer" drops those two plus every common exclusion.
        List<String> fieldKeys = properties
                .stream().map(IMetadata::getName)
                .filter(name -> !remarkFilterFieldSet.contains(name))
                .collect(Collectors.toList());
        // 发票过滤条件里面添加组织对应的name字段
        fieldKeys.add("orgid.name");
        // Referenced organisation and customer fields are offered through their name sub-field, so
        // conditions compare against the name text.
        fieldKeys.add("salesorgbase.name");
        fieldKeys.add("capitalorgbase.name");
        fieldKeys.add("settlementorgbase.name");
        fieldKeys.add("capitalorgbase.name");
        fieldKeys.add("customnameid.name");
        // 增加经办人字段
        fieldKeys.add("operator.name");
        // Operator sub-fields are added by path because they are not top-level properties of the
        // bill.
        fieldKeys.add("operator.number");
        fieldKeys.add("operator.certificatetype");
        fieldKeys.add("operator.certificatenumber");
        fieldKeys.add("operator.county");
        fieldKeys.add("operator.taxno");
        /*过滤条件初始化*/
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
        /*初始化上次选择过的过滤条件*/
        SchemeHelper.setLocal((String) this.getModel().getValue("filter_tag"));
    }

    /**
     * Merges the configured exclusions, split on commas with no trimming so each entry must match
     * a property name exactly, with the common exclusions that are always applied.
     */
    private Set<String> getRemarkFilterFieldSet() {
        // 需要排除的过滤字段
        Set<String> remarkFilterFieldSet = new HashSet<>();
        try {
            String remarkFilter = ImcConfigUtil.getValue(CacheKeyEnum.BDM_FILTER_CONFIG_REMARK);
            if (StringUtils.isNotBlank(remarkFilter)) {
                String[] split = remarkFilter.split(",");
                remarkFilterFieldSet.addAll(Arrays.asList(split));
            }
        } catch (Exception ignore) {
            // Reached only when ImcConfigUtil throws; the built-in list then replaces the
            // configured one.
            remarkFilterFieldSet.addAll(FILTER_EXCLUDE_FIELD);
        }
        remarkFilterFieldSet.addAll(FILTER_EXCLUDE_COMMON_FIELD);
        return remarkFilterFieldSet;
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");

        // Recorded here so save can choose the save permission item for an existing rule and the
        // new permission item otherwise.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().getPageCache().put(EDIT, EDIT);
        }
        FilterCondition filterCondition = null;
        // Reads back the value setLocal stored from filter_tag in beforeBindData; a blank value
        // leaves the grid empty.
        String localFilter = SchemeHelper.getLocal();
        if (StringUtils.isNotBlank(localFilter)) {
            filterCondition = SerializationUtils.fromJsonString(localFilter, FilterCondition.class);
        }
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
        // The org is overwritten with the current request's org on every bind, so an edited rule
        // is saved under the user's current org.
        this.getModel().setValue("org", RequestContext.get().getOrgId());
        String nameRule = (String) this.getModel().getValue("namerule");
        // A blank rule means a new record, which gets the invoice defaults billno and
        // invoiceamount.
        if (StringUtils.isBlank(nameRule)) {
            /*新建的时候初始化默认规则和显示文本*/
            nameRule = String.join(",", "billno", "invoiceamount");
            this.getModel().setValue("namerule", nameRule);
            this.getModel().setValue("showname", getShowName(nameRule));
        }

        // Clears the dirty flag so the org, default rule and showname set during binding do not
        // count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap","advcontoolbarap");
        FilterGrid filterGrid = this.getView().<FilterGrid>getControl("filtergridap");
        // Routes F7 selections made inside the filter grid to beforeF7Select below.
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "btn_save":
                save();
                break;
            case "btn_field_set":
                openFieldSetPage();
                break;
            default:
                break;
        }
    }

    private void save() {
        /*保存规则前效验权限*/
        if (StringUtils.isNotBlank(this.getPageCache().get(EDIT))) {
            PermissionHelper.checkPermission("bdm", "bdm_remark", ImcPermItemEnum.ITEM_SAVE);
        } else {
            PermissionHelper.checkPermission("bdm", "bdm_remark", ImcPermItemEnum.ITEM_NEW);
        }
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        /*获取过滤条件*/
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        /*若过滤条件为空则弹窗提示*/

        if (filterCondition == null || CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"启动条件\"。至少设置一条过滤条件。",
                    "RemarkSettingPlugin_0", "imc-bdm-formplugin"), 2000);
            return;
        }
        /*保存过滤条件*/
        this.getModel().setValue("filter_tag", SerializationUtils.toJsonString(filterCondition));
        this.getModel().setValue("modifier", RequestContext.get().getUserId());
        this.getModel().setValue("modifydate", new Date());
        // On failure the method returns and the form stays open, so nothing further runs.
        OperationResult result = this.getView().invokeOperation("save");
        if (!result.isSuccess()) {
            return;
        }
        // Only primary keys the save operation reported as successful are passed on.
        List<Object> pkList = result.getSuccessPkIds();
        // 选中的数据备注
        RemarkHelper.saveSelectRemarkSetting(this, pkList);
        // The parent receives "success" only after both the save and the remark selection step
        // have run.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    private void openFieldSetPage() {
        Map<String, Object> map = new HashMap<>(4);
        String name;
        // Any remark type other than the invoice remark, including the line remark, gets the entry
        // field map.
        if (RemarkSettingConstant.RemarkType.INVOICE_REMARK.getValue().equals(this.getModel().getValue("remarktype"))) {
            map.put("filename", this.getModel().getValue("namerule"));
            map.put("filedMap", getFieldMap());
            name = ResManager.loadKDString("发票备注设置字段选择", "RemarkSettingPlugin_1", "imc-bdm-formplugin");
        } else {
            map.put("filename", this.getModel().getValue("namerule"));
            map.put("filedMap", getDetailFieldMap());
            name = ResManager.loadKDString("行备注设置字段选择", "RemarkSettingPlugin_2", "imc-bdm-formplugin");
        }
        map.put("remark", "isRemarkPage");
        // An unsaved record has primary key 0, so remarkId is 0L in both branches; the branch only
        // matters for saved records.
        if (((Long) this.getView().getModel().getDataEntity().getPkValue()) != 0) {
            map.put("remarkId", this.getView().getModel().getDataEntity().getPkValue());
        } else {
            map.put("remarkId",0L);
        }
        map.put("remarkType", this.getModel().getValue("remarktype"));
        ViewUtil.openDialog(this, name, map, FIELD_SELECT_MODAL, FILE_NAME_CALLBACK);
    }

    /**
     * 获取发票字段Map信息
     */
    private Map<String, String> getFieldMap() {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("sim_original_bill").getProperties();
        // Properties without a display name are dropped, since the map value is the localized
        // display text.
        Map<String, String> fieldMap = properties
                .stream()
                .filter(property -> !REMARK_BILL_EXCLUDE_FIELD.contains(property.getName()) && property.getDisplayName() != null)
                .collect(Collectors.toMap(IMetadata::getName, v -> v.getDisplayName().getLocaleValue()));
        // 经办人补充
        String tipMsg3 = ResManager.loadKDString("经办人证件类型", "RemarkSettingPlugin_3", "imc-bdm-formplugin");
        String tipMsg4 = ResManager.loadKDString("经办人证件号码", "RemarkSettingPlugin_4", "imc-bdm-formplugin");
        String tipMsg5 = ResManager.loadKDString("经办人国籍（地区）", "RemarkSettingPlugin_5", "imc-bdm-formplugin");
        String tipMsg6 = ResManager.loadKDString("自然人纳税人识别号", "RemarkSettingPlugin_6", "imc-bdm-formplugin");
        // Operator fields are added by path after filtering because they are sub-properties, not
        // top-level bill properties.
        fieldMap.put("operator.certificatetype", tipMsg3);
        fieldMap.put("operator.certificatenumber", tipMsg4);
        fieldMap.put("operator.county", tipMsg5);
        fieldMap.put("operator.taxno", tipMsg6);
        return fieldMap;
    }

    /**
     * 获取发票明细字段Map信息
     */
    private Map<String, String> getDetailFieldMap() {
        // The sim_original_bill_item property is cast to an entry so its row type's own properties
        // can be listed.
        IDataEntityProperty items = EntityMetadataCache.getDataEntityType("sim_original_bill").getProperties().get("sim_original_bill_item");
        DataEntityPropertyCollection properties = ((EntryProp)items).getItemType().getProperties();
        // Built the same way as getFieldMap: excluded keys and properties without a display name
        // are dropped, with no operator additions.
        return properties
                .stream()
                .filter(property -> !REMARK_ITEM_EXCLUDE_FIELD.contains(property.getName()) && property.getDisplayName() != null)
                .collect(Collectors.toMap(IMetadata::getName, v -> v.getDisplayName().getLocaleValue()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "separator":
                // 分隔符变更 重新设置显示名称
                this.getModel().setValue("showname", getShowName((String) this.getModel().getValue("namerule")));
                break;
            case "remarktype":
                // 备注类型变更 重置默认字段规则
                changeRemarkType(e.getChangeSet()[0].getNewValue());
                break;
            default:
                break;
        }
    }

    /**
     * 修改备注类型
     *
     * @param remarkType 备注类型
     */
    private void changeRemarkType(Object remarkType) {
        // Every remark type change discards the current rule: the line remark gets goodsname and
        // num, and any other type gets billno and invoiceamount.
        String nameRule = String.join(",", "billno", "invoiceamount");
        if (RemarkSettingConstant.RemarkType.LINE_REMARK.getValue().equals(remarkType)) {
            nameRule = String.join(",", "goodsname", "num");
        }
        this.getModel().setValue("namerule", nameRule);
        // getShowName reads remarktype from the model, which already holds the new value, so the
        // matching field map is used.
        this.getModel().setValue("showname", getShowName(nameRule));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (FILE_NAME_CALLBACK.equals(actionId)) {
            Map<String,String> returnMap = (Map<String,String>)event.getReturnData();
            // Closing the dialog without data, or with an empty map, leaves namerule and showname
            // unchanged.
            if(CollectionUtils.isEmpty(returnMap)){
                return;
            }
            String select = returnMap.get("selectKeys");
            String selectedObj = returnMap.get("selected");
            // 缓存当前选中的内容数据
            StringBuilder sb=new StringBuilder();
            // The cache key joins a fixed prefix, the org id and the remark type, e.g. org 100 and
            // remark type value 2 give remarksetting1002.
            sb.append("remarksetting").append(RequestContext.get().getOrgId()).append(this.getModel().getValue("remarktype"));
            this.getPageCache().put(sb.toString(), selectedObj);
            // selectKeys becomes the new name rule and showname is rebuilt from it.
            this.getModel().setValue("namerule", select);
            this.getModel().setValue("showname", getShowName(select));
        }
    }

    /**
     * 通过选中的字段key获取显示名称
     * @param fields 选中的值
     * @return 显示名称
     */
    private String getShowName(final String fields) {
        // The separator and field map are read from the current model, so showname must be
        // recomputed after either one changes.
        String remarkType = (String) this.getModel().getValue("remarktype");
        String separator = (String) this.getModel().getValue("separator");
        // The choice of field map follows the same rule as openFieldSetPage, so names match the
        // fields the dialog offered.
        return FieldSelectHelper.getShowFileNameBySelected(fields
                , separator
                , RemarkSettingConstant.RemarkType.INVOICE_REMARK.getValue().equals(remarkType) ? getFieldMap() : getDetailFieldMap());
    }

    /**
     * 设置经办人的过滤条件。
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        List<QFilter> list = Lists.newArrayListWithExpectedSize(2);
        // Only the operator info reference is restricted, to records whose org is the current
        // request org.
        if ("bdm_operator_info".equals(event.getRefEntityId())
        ) {
            // 仅能选择当前组织的记录
            list.add(new QFilter("org", "=", RequestContext.get().getOrgId()));
        }
        // An empty list is still set for every other reference, so they get no added filter.
        event.setCustomQFilters(list);
    }
}
