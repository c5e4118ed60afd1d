/*
 * Drives a field-picking dialog for merge, clear and match configurations of the original bill
 * entity. When the form is created, the custom params isBill, eventName and clearconfig choose
 * either head properties or item-entry properties, and filter them against fixed name sets that
 * getIncludeField may extend from a configuration value and from isSplit. The resulting list, plus
 * an extra "price" entry in some cases, fills a transfer control with the previous selectFields
 * preselected. Pressing btnok checks the choice and returns the keys and names to the parent form.
 */
package kd.imc.bdm.formplugin.mergeconfig;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @desc : 合并字段选择的动态表单插件
 */
public class BillMergeFieldConfigPlugin extends AbstractFormPlugin {

    /**
     * Used only to record a failure while splitting the configured extra field names.
     */
    private static final Log log = LogFactory.getLog(BillMergeFieldConfigPlugin.class);

    /**
     * * 单据合并字段，有业务含义
     */
    private static ImmutableSet<String> BILL_INCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("auditor", "auditdate")
            .add("currency", "exchangedate", "exchangerate")
            .add("buyerbank", "buyeraddr", "billdate", "billremark", "invoiceremark", "specialtype")
            .add("buyeremail", "buyerphone", "drawer", "payee", "reviewer")
            .add("salesorgbase", "settlementorgbase", "capitalorgbase", "customnameid")
            .add("contractno","contractdate","purchasername","purchasercontact","purchaserphone","suppliername","suppliercontact","supplierphone")
            .add("textfield1", "textfield2", "textfield3", "textfield4", "textfield5").add("operator")
            .build();

    /**
     * * 单据明细合并字段
     */
    private static ImmutableSet<String> ITEM_INCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("specification","unit","num","goodscode","amount","taxamount","policylogo","policycontants")
            .add("extrafield","extrafield2","extrafield3","extrafield4","extrafield5")
            .build();

    /**
     * * 清理配置可选的单据明细字段
     */
    private static ImmutableSet<String> CLEAR_INFO_INCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("specification","unit","num")
            .build();

    /**
     * * 单据明细配置字段（只控制展示，合并方式已经确定）
     */
    private static ImmutableSet<String> MATCH_BILL_ITEM_INCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("goodsid","goodsname","goodscode"
                    ,"specification","unitprice","unit"
                    ,"rowtype")
            .add("extrafield","extrafield2","extrafield3","extrafield4","extrafield5")
            .build();

    /**
     * 需要剔除的单据明细配置字段
     */
    private static ImmutableSet<String> MATCH_BILL_ITEM_REMOVE_FIELD = new ImmutableSet.Builder<String>()
            .add("id").add("seq")
            .add("num").add("taxrate")
            .add("amount").add("tax")
            .add("taxunitprice").add("unitprice")
            .build();
    /**
     * * 单据主表匹配配置字段（只控制展示，合并方式已经确定）
     */
    private static ImmutableSet<String> MATCH_BILL_INVOICE_INCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("invoicetype")
            .build();

    /**
     * Used for the matchRedConfirmConfig event on both head and item lists, together with the
     * red-confirm detail config key; on the head list only names that are also head properties
     * survive the filter.
     */
    private static ImmutableSet<String> MATCH_REDCONFIRM_ITEM_FIELD = new ImmutableSet.Builder<String>()
            .add("goodsname","goodscode"
                    ,"unitprice","specification"
                    ,"unit")
            .build();

    /**
     * Routes btnok clicks to click(); no other control is listened to.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent must pass isBill, since it is unboxed below to pick between head and
        // item-entry fields.
        Boolean isBill = (Boolean) this.getView().getFormShowParameter().getCustomParam("isBill");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        String eventName = (String) this.getView().getFormShowParameter().getCustomParam("eventName");

        List<IDataEntityProperty> properties;
        if (isBill) {
            if("invoicematchconfig".equals(eventName)){
                // getIncludeField is called inside the filter, so the include set (config read
                // plus isSplit check) is rebuilt for every property tested.
                properties = entityType.getProperties().stream().filter(property -> getIncludeField(CacheKeyEnum.BDM_MATCH_BILL_HEAD_FIELD, MATCH_BILL_INVOICE_INCLUDE_FIELD).contains(property.getName())).collect(Collectors.toList());
            } else if("matchRedConfirmConfig".equals(eventName)){
                properties = entityType.getProperties().stream().filter(property -> getIncludeField(CacheKeyEnum.BDM_MATCH_RED_CONFIRM_DETAIL_FIELD, MATCH_REDCONFIRM_ITEM_FIELD).contains(property.getName())).collect(Collectors.toList());
            }else{
                // Any other event on the head, including none, falls back to the bill merge field
                // set plus its config extension.
                properties = entityType.getProperties().stream().filter(property -> getIncludeField(CacheKeyEnum.BDM_MERGE_BILL_HEAD_FIELD, BILL_INCLUDE_FIELD).contains(property.getName())).collect(Collectors.toList());
            }
        } else {
            // The item entry is a property of the head whose item type holds the detail columns,
            // hence the cast to EntryProp.
            IDataEntityProperty items = entityType.getProperties().get("sim_original_bill_item");
            DataEntityPropertyCollection propertyCollection = ((EntryProp) items).getItemType().getProperties();
            String clearConfig = (String) this.getView().getFormShowParameter().getCustomParam("clearconfig");
            Set<String> includeField;
            //红字确认单匹配配置，取红字确认单明细配置字段
            if ("matchRedConfirmConfig".equals(eventName)){
                includeField = getIncludeField(CacheKeyEnum.BDM_MATCH_RED_CONFIRM_DETAIL_FIELD, MATCH_REDCONFIRM_ITEM_FIELD);
            }else if (StringUtils.isBlank(clearConfig)) {
                includeField = getIncludeField(CacheKeyEnum.BDM_MERGE_BILL_DETAIL_FIELD, ITEM_INCLUDE_FIELD);
            } else {
                // Passing a null key returns the clear-config set unchanged, so neither configured
                // extras nor the isSplit fields are added here.
                includeField = getIncludeField(null, CLEAR_INFO_INCLUDE_FIELD);
            }
            //明细匹配配置，取单据、匹配单和发票明细共有的字段
            if("itemmatchconfig".equals(eventName)){
                // The itemmatchconfig branch below ignores includeField and derives its list from
                // the entity metadata alone.
                MainEntityType matchEntityType = EntityMetadataCache.getDataEntityType("sim_match_bill");
                MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
                IDataEntityProperty matchItems = matchEntityType.getProperties().get("sim_original_bill_item");
                DataEntityPropertyCollection matchPropertyCollection = ((EntryProp) matchItems).getItemType().getProperties();
                IDataEntityProperty invoiceItems =  invoiceEntityType.getProperties().get("items");
                DataEntityPropertyCollection invoicePropertyCollection = ((EntryProp) invoiceItems).getItemType().getProperties();
                // A detail field is kept only when a property of the same name exists in all three
                // item entries and is not in the removal set; for example a name present on the
                // bill and match entries but absent from the invoice items is dropped.
                properties = propertyCollection.stream().filter(property -> invoicePropertyCollection.stream().anyMatch(p->p.getName().equals(property.getName())) && matchPropertyCollection.stream().anyMatch(p->p.getName().equals(property.getName())) && !MATCH_BILL_ITEM_REMOVE_FIELD.contains(property.getName())).collect(Collectors.toList());
            } else if("matchRedConfirmConfig".equals(eventName)){
                // Both remaining branches filter the same way; only the includeField chosen above
                // differs.
                properties = propertyCollection.stream().filter(property -> includeField.contains(property.getName())).collect(Collectors.toList());
            }else{
                properties = propertyCollection.stream().filter(property -> includeField.contains(property.getName())).collect(Collectors.toList());
            }

        }

        List<TransferNode> transferNodeListData = new ArrayList<>(100);
        for (IDataEntityProperty property : properties) {
            // Each node carries the property name and its localized display name; click() reads
            // these back as the selected id and text.
            transferNodeListData.add(new TransferNode(property.getName(), property.getDisplayName().getLocaleValue(), Boolean.FALSE));
        }
        // 配置控制没有单据维度，才有单价
        if(!"matchRedConfirmConfig".equals(eventName)){
            // "price" is not an entity property but a synthetic entry, offered only for plain item
            // lists; for example isBill false with no eventName appends it after the entity
            // fields, while head, item-match, invoice-match and red-confirm lists never get it.
            if (!isBill && !"itemmatchconfig".equals(eventName) && !"invoicematchconfig".equals(eventName)) {
                String tipMsg3 = ResManager.loadKDString("单价", "BillMergeConfigEditPlugin_3", "imc-bdm-formplugin");
                transferNodeListData.add(new TransferNode("price",tipMsg3, Boolean.FALSE));
            }
        }
        TransferContainer transfer = this.getControl("transfercontainerap");
        String selectFields = (String) this.getView().getFormShowParameter().getCustomParam("selectFields");
        // selectFields is a comma-separated list of previously chosen keys used to preselect
        // nodes; it is split directly, so the parent must always supply it.
        transfer.setTransferListData(transferNodeListData, Arrays.asList(selectFields.split(",")));

    }

    /**
     * 获取需要展示的字段
     *
     * @param cacheKeyEnum 追加字段的配置项，为空时只取基础字段
     * @param baseIncludeFieldSet 基础字段
     * @return 需要展示的字段
     */
    private Set<String> getIncludeField(CacheKeyEnum cacheKeyEnum, Set<String> baseIncludeFieldSet) {
        // A null key returns the base set itself, skipping both the config extension and the
        // isSplit additions.
        if (cacheKeyEnum == null) {
            return baseIncludeFieldSet;
        }
        Set<String> includeField = new HashSet<>(baseIncludeFieldSet.size());
        // The config value is a comma-separated list of extra field names stored under the given
        // key.
        String addFields = ImcConfigUtil.getValue(cacheKeyEnum);

        try {
            if (StringUtils.isNotBlank(addFields)) {
                // Splitter keeps blanks and spaces, so "a,,b" yields an empty name and " b" keeps
                // its leading space; such names simply match no property.
                includeField = new HashSet<>(Splitter.on(",").splitToList(addFields));
            }
        } catch (Exception e) {
            // On failure the set stays empty and only the base fields are added below.
            log.error(String.format("设置合并字段失败，新增的合并字段为%s", addFields), e);
        }
        // Worked example: config "goodsname,note" with the 13 item merge fields gives 15 names;
        // with isSplit true, goodsname is a duplicate and taxrate makes 16.
        includeField.addAll(baseIncludeFieldSet);

        // 拆分时额外加入商品名称和税率
        Boolean isSplit = (Boolean) this.getView().getFormShowParameter().getCustomParam("isSplit");
        // isSplit is read from the same show parameters; a missing value counts as false.
        if (null != isSplit && isSplit) {
            includeField.add("goodsname");
            includeField.add("taxrate");
        }

        return includeField;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Only btnok is handled; other clicks fall through with no effect.
        if ("btnok".equals(control.getKey())) {
            TransferContainer transfer = this.getControl("transfercontainerap");
            List<Object> selectedData = transfer.getSelectedData();
            // A null selection closes the dialog without returning anything to the parent.
            if (selectedData == null) {
                this.getView().close();
                return;
            }
            // More than 20 picks keeps the dialog open with a tip, so the user can deselect.
            if(selectedData.size() > 20){
                this.getView().showTipNotification(ResManager.loadKDString("最多只能选择20个合并字段","BillMergeFieldConfigPlugin_1", "imc-bdm-formplugin"));
                return;
            }
            // An empty selection is rejected only in split mode; otherwise it goes on and returns
            // empty key and name strings.
            if (CollectionUtils.isEmpty(selectedData)) {
                Boolean isSplit = (Boolean) this.getView().getFormShowParameter().getCustomParam("isSplit");
                if (null != isSplit && isSplit) {
                    this.getView().showTipNotification(ResManager.loadKDString("至少选择一个合并字段", "BillMergeFieldConfigPlugin_2", "imc-bdm-formplugin"));
                    return;
                }

            }
            //选中的字段id
            List<String> selectKeys = new ArrayList<>(selectedData.size());
            List<String> selectNames = new ArrayList<>(selectedData.size());
            for (Object selectedDatum : selectedData) {
                // Each selected entry is treated as a map holding the node's "id" and "text".
                Map<String, Object> selectData = (Map<String, Object>) selectedDatum;
                selectKeys.add((String) selectData.get("id"));
                selectNames.add((String) selectData.get("text"));
            }
            // For clear configs, num and price must be picked together or not at all: keys [unit,
            // num] are rejected, while [num, price] or [unit] pass.
            if (StringUtils.isNotBlank((String)this.getView().getFormShowParameter().getCustomParam("clearconfig"))
                    && (selectKeys.contains("price") && !selectKeys.contains("num") || selectKeys.contains("num") && !selectKeys.contains("price"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择【数量】/【单价】，数量和单价同时显示同时不显示", "BillMergeFieldConfigPlugin_3", "imc-bdm-formplugin"));
                return;
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Keys are joined with "," and names with "_", so the parent must split them with the
            // matching separators.
            customParams.put("selectKeys", String.join(",", selectKeys));
            customParams.put("selectNames", String.join("_", selectNames));

            // The whole custom params map goes back, so the parent also receives the inputs it
            // passed in, such as eventName and isBill, alongside selectKeys and selectNames.
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

}
