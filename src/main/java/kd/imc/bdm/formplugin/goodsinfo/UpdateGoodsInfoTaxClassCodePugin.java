/*
 * Runs one-off data upgrades from a dialog, picked by the "updatetype" field, which an opener can
 * preset through a custom parameter. On OK, click sends the work to one of four paths: merge
 * rules, split rules, goods info or tax codes. The merge and split paths give strategy "7" and the
 * audited status to rules that have no control strategy. They also move one fixed default rule to
 * the root org with strategy "5". The rule and goods info paths then record completion through
 * updateSuccess and show a tip with the outcome.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * @Description 开票项更新界面插件
 */
public class UpdateGoodsInfoTaxClassCodePugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // A non-blank "updatetype" custom parameter presets the dialog's field, so the OK button
        // runs the path the opener asked for.
        String updatetype = (String)getView().getFormShowParameter().getCustomParam("updatetype");
        if(StringUtils.isNotBlank(updatetype)){
            getModel().setValue("updatetype",updatetype);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        addClickListeners("btncancel");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            String updateType=(String) this.getModel().getValue("updatetype");
            // "mergerule" is matched ignoring case while the other types must match exactly; any
            // other value, null included, runs the tax code update.
            if("splitRule".equals(updateType)){
                //拆分规则
                this.updateSplitRule();
            }else if("mergerule".equalsIgnoreCase(updateType)){
                this.updateMergeRule();
            }else if("goodsinfo".equals(updateType)){
                //发票项
                this.updateGoodsInfo();
            }else{
                //税收分类编码
                this.updateTaxCode();
            }
        }
    }

    private void updateMergeRule() {
        DynamicObject[] mergeRules=this.updateMergeRules();
        // A null result means no merge rule needed upgrading, so no tip is shown.
        if(mergeRules==null){
            return;
        }
        getView().showTipNotification(String.format(ResManager.loadKDString("成功%s条数据更新", "UpdateGoodsInfoTaxClassCodePugin_0", "imc-bdm-formplugin", new Object[0]), mergeRules.length), 2000);
    }

    public DynamicObject[] updateMergeRules(){
        //首先升级默认归并规则
        this.updateDefaultMergeRule();

        //插件升级
        QFilter qFilter=(new QFilter("ctrlstrategy", "=", Character.valueOf(' '))).or("ctrlstrategy","=",null);
        DynamicObject[] mergeRules=BusinessDataServiceHelper.load("bdm_merge_rule_strategy", PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy", true), qFilter.toArray());
        if(mergeRules.length==0){
            //当归并规则列表无数据时，返回Null不进行提示
            return null;
        }
        for(DynamicObject mergeRule:mergeRules){
            mergeRule.set("ctrlstrategy", "7");
            mergeRule.set("name",mergeRule.getString("name"));
            mergeRule.set("status", BillStatusEnum.AUDIT_SUCCESS.getCode());
            DynamicObject org=mergeRule.getDynamicObject("org");
            if(null!=org){
                String orgNumber=org.getString("number")+"_";
                // Prefixes the number with the org number and "_" without doubling it: org "A01"
                // and number "R1" give "A01_R1", and "A01_R1" also gives "A01_R1" because the
                // prefix is removed before it is added back.
                mergeRule.set("number",orgNumber+mergeRule.getString("number").replace(orgNumber,""));
                mergeRule.set("createorg",org);
            }
            BaseDataServiceHelper.baseDataCtrlChangeHandler(mergeRule);
        }
        SaveServiceHelper.save(mergeRules);

        // A new configuration record is saved on every run to mark the merge rule upgrade as done.
        DynamicObject object= BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        this.updateSuccess(object,"merge_rule");
        return mergeRules;
    }

    public void updateDefaultMergeRule(){
        // The cached lookup with no selected fields only checks that the rule with this fixed id
        // exists; the full record is loaded on the next line before it is changed.
        DynamicObject mergeRule=BusinessDataServiceHelper.loadSingleFromCache("bdm_merge_rule_strategy","",(new QFilter("id", "=", 1610822718469790720L)).toArray());
        if(mergeRule!=null){
            mergeRule=BusinessDataServiceHelper.loadSingle(mergeRule.getPkValue(),"bdm_merge_rule_strategy");
            long rootOrgId= OrgUnitServiceHelper.getRootOrgId();
            long createOrgId=DynamicObjectUtil.getDynamicObjectLongValue(mergeRule.get("createorg"));
            // Only a default rule not yet created by the root org is moved to the root org with
            // strategy "5"; a second run finds it already moved and saves nothing.
            if(createOrgId!=rootOrgId){
                mergeRule.set("createorg", rootOrgId);
                mergeRule.set("useorg", rootOrgId);
                mergeRule.set("org", rootOrgId);
                mergeRule.set("ctrlstrategy", "5");
                BaseDataServiceHelper.baseDataCtrlChangeHandler(mergeRule);
                ImcSaveServiceHelper.save(mergeRule);
            }
        }
    }

    private void updateSplitRule() {
        DynamicObject[] dynamicObjects=this.updateSplitRuleFromPlugin();
        // Unlike the merge path, the count is shown even when it is zero.
        getView().showTipNotification(String.format(ResManager.loadKDString("成功%s条数据更新", "UpdateGoodsInfoTaxClassCodePugin_0", "imc-bdm-formplugin", new Object[0]), dynamicObjects.length), 2000);
    }

    public DynamicObject[] updateSplitRuleFromPlugin(){
        //插件升级
        QFilter qFilter=new QFilter("ctrlstrategy", "=", Character.valueOf(' '));
        DynamicObject[] splitRules=BusinessDataServiceHelper.load("bdm_inv_split_rule_strate", PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_split_rule_strate", true), qFilter.toArray());
        for(DynamicObject splitRule:splitRules){
            splitRule.set("ctrlstrategy", "7");
            splitRule.set("name",splitRule.getString("name"));
            splitRule.set("status", BillStatusEnum.AUDIT_SUCCESS.getCode());
            DynamicObject org=splitRule.getDynamicObject("org");
            if(null!=org){
                String orgNumber=org.getString("number")+"_";
                splitRule.set("number",orgNumber+splitRule.getString("number").replace(orgNumber,""));
                splitRule.set("createorg",org);
            }
            BaseDataServiceHelper.baseDataCtrlChangeHandler(splitRule);
        }
        SaveServiceHelper.save(splitRules);

        // Runs after the bulk save, so when the creating org of the rule with id 1 is not the root
        // org, its root-org settings and strategy "5" replace what the loop above saved for it.
        this.updateDefaultSplitRule();

        //更新记录
        DynamicObject object= BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        this.updateSuccess(object,"split_rule");
        return splitRules;
    }

    public void updateDefaultSplitRule(){
        DynamicObject splitRule=BusinessDataServiceHelper.loadSingleFromCache("bdm_inv_split_rule_strate","",(new QFilter("id", "=", 1L)).toArray());
        if(splitRule!=null){
            splitRule=BusinessDataServiceHelper.loadSingle(splitRule.getPkValue(),"bdm_inv_split_rule_strate");
            long rootOrgId= OrgUnitServiceHelper.getRootOrgId();
            long createOrgId=DynamicObjectUtil.getDynamicObjectLongValue(splitRule.get("createorg"));
            if(createOrgId!=rootOrgId){
                splitRule.set("createorg", rootOrgId);
                splitRule.set("useorg", rootOrgId);
                splitRule.set("org", rootOrgId);
                splitRule.set("ctrlstrategy", "5");
                BaseDataServiceHelper.baseDataCtrlChangeHandler(splitRule);
                SaveServiceHelper.save(new DynamicObject[]{splitRule});
            }
        }
    }

    /**
     * Writes config_type, config_key "update" and config_value "1" onto the given new object and
     * saves it as the completion record.
     */
    private void updateSuccess(DynamicObject object,String configType){
        object.set("config_type", configType);
        object.set("config_key", "update");
        object.set("config_value", "1");
        ImcSaveServiceHelper.save(object);
    }

    private void updateTaxCode() {
        // Reads only the id and taxcode of every goods info record, with no filter.
        DynamicObjectCollection goodsInfos=QueryServiceHelper.query("bdm_goods_info","id,taxcode",new QFilter[0]);
        int i=0;

        for(DynamicObject goodsInfo:goodsInfos){
            QFilter qFilter=new QFilter("id", "=", goodsInfo.getLong("taxcode"));
            // Looks for a tax rate code whose id equals the record's current taxcode value, one
            // query per goods info row.
            DynamicObject taxRateCode=BusinessDataServiceHelper.loadSingle("bdm_taxrate_code","id",qFilter.toArray());
            if(null!=taxRateCode){
                // The taxcode read as a string, minus its first character, is parsed and written
                // back as the new taxcode value.
                String taxCode=goodsInfo.getString("taxcode").substring(1);
                DynamicObject dynamicObject=BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
                dynamicObject.set("id",goodsInfo.get("id"));
                dynamicObject.set("taxcode",Long.parseLong(taxCode));
                // Saves a partial object that holds only the id and the new taxcode; i counts the
                // rows changed for the tip.
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                i++;
            }
        }
        getView().showTipNotification(String.format(ResManager.loadKDString(
                        "%s条数据更新成功", "UpdateGoodsInfoTaxClassCodePugin_3", "imc-bdm-formplugin", new Object[0]), i),
                2000);
    }

    private void updateGoodsInfo() {
        // 待处理的归集规则，Private:仅创建组织可用  All:全部
        String ctrlstrategy = (String) getModel().getValue("ctrlstrategy");
        // The count fixes how many pages the loop runs; each page reloads the first rows that
        // still match because saved rows no longer match.
        String sql = "SELECT count(1) as count from t_bdm_goods_info where fshare != '2'";
        int count = 0;
        try (DataSet ds = DB.queryDataSet("getGoodsInfoCount", new DBRoute("taxc"), sql)) {
            if (ds != null) {
                // A count query returns one row, so a single next() is enough.
                count = ds.next().getLong("count").intValue();
            }
        }
        int pageSize = 5000;
        // 组织下级组织缓存
        Map<Long, List<Long>> children = new HashMap<>(100);
        // Ceiling division: 12001 rows with a page size of 5000 give (12001 + 4999) / 5000 = 3
        // pages.
        int totalPage = (count + pageSize - 1) / pageSize;
        for (int pageIndex = 0; pageIndex < totalPage; pageIndex++) {
            // 更新所有共享状态不为2的数据，分批更新，每批5000行，已更新的数据不再满足条件，所以每次都从头查询
            DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info", "",
                    new QFilter("share", "!=", "2").toArray(), "id", 0, pageSize);
            // 重新查询，确保名称等基础数据表单字段数据的完整性
            goodsInfos = BusinessDataServiceHelper.load(
                    Stream.of(goodsInfos).map(DataEntityBase::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType("bdm_goods_info"));
            for (DynamicObject goodsInfo : goodsInfos) {
                OrmLocaleValue name = (OrmLocaleValue) goodsInfo.get("name");
                // A name with no value in the current locale is set again from its string form.
                if (name != null && StringUtils.isBlank(name.getLocaleValue())) {
                    goodsInfo.set("name", name.toString());
                }
                // 是仅本组织可用或者全部可用的，直接更新基础数据管理参数
                if ("private".equals(ctrlstrategy) || "all".equals(ctrlstrategy)) {
                    goodsInfo.set("share", "2");
                    // private->7  all->5
                    goodsInfo.set("ctrlstrategy", "private".equals(ctrlstrategy) ? "7" : "5");
                    // 设置组织管控策略和数据状态
                    BaseDataServiceHelper.baseDataCtrlChangeHandler(goodsInfo);
                } else {
                    // 共享范围为Null且共享状态不为已共享的进行分配至所有子组织
                    // 共享范围不为空的将共享状态设置已共享并根据数据进行分配，之后更新为已共享
                    long orgId = DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.get("org"));
                    String share = goodsInfo.getString("share");
                    String shareOrgs = goodsInfo.getString("shareorgstext_tag");
                    // Share "0" with no share orgs means nothing to assign, so the record becomes
                    // org-controlled (strategy "7").
                    if ("0".equals(share) && StringUtils.isBlank(shareOrgs)) {
                        // 没有配置共享组织的，直接设置为已共享，组织管控
                        goodsInfo.set("share", "2");
                        goodsInfo.set("ctrlstrategy", "7");
                        BaseDataServiceHelper.baseDataCtrlChangeHandler(goodsInfo);
                    } else {
                        List<Long> dataIds = new ArrayList<>();
                        dataIds.add(Long.parseLong(goodsInfo.getPkValue().toString()));
                        // Without listed share orgs, the record is assigned to every child of its
                        // org; the children lists are cached in children per org id, so each org
                        // is looked up once for the whole run.
                        if (StringUtils.isBlank(shareOrgs)) {
                            List<Long> childrenOrgIds = children.get(orgId);
                            if (childrenOrgIds == null) {
                                childrenOrgIds = OrgHelper.getChildrenOrgIds(orgId, false);
                                children.put(orgId, childrenOrgIds);
                            }
                            // With no child orgs, the record is neither given strategy "2" nor
                            // assigned; it is only marked shared.
                            if (!CollectionUtils.isEmpty(childrenOrgIds)) {
                                goodsInfo.set("ctrlstrategy", "2");
                                BaseDataServiceHelper.baseDataAddnewHandler(goodsInfo, orgId);
                                BaseDataServiceHelper.batchAssignWithDetail("bdm_goods_info", orgId, dataIds, childrenOrgIds);
                            }
                            goodsInfo.set("share", "2");
                        } else {
                            Set<Long> orgIds = new HashSet<>();
                            // Parses the comma-separated org ids: "101,,102,101" gives {101, 102},
                            // since blank parts are skipped and the set drops duplicates.
                            String[] orgIdArr = shareOrgs.split(",");
                            for (String orgIdStr : orgIdArr) {
                                if (StringUtils.isNotBlank(orgIdStr)) {
                                    orgIds.add(Long.parseLong(orgIdStr));
                                }
                            }
                            if (orgIds.size() > 0) {
                                goodsInfo.set("ctrlstrategy", "2");
                                BaseDataServiceHelper.baseDataAddnewHandler(goodsInfo, orgId);
                                // Assigns this one record from its own org to every listed org,
                                // after the add-new handler has been run for its org with strategy
                                // "2".
                                BaseDataServiceHelper.batchAssignWithDetail("bdm_goods_info", orgId, dataIds, new ArrayList<>(orgIds));
                            }
                            goodsInfo.set("share", "2");
                        }
                    }
                }
            }
            // Saves each page as a whole after every row has been changed; all branches set share
            // to "2", so these rows drop out of the next page's query.
            ImcSaveServiceHelper.save(goodsInfos);
        }

        DynamicObject object= BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        this.updateSuccess(object,"bdm_goods_info");
        getView().showTipNotification(ResManager.loadKDString("更新开票项成功", "UpdateGoodsInfoTaxClassCodePugin_2", "imc-bdm-formplugin", new Object[0]), 2000);
    }

}
