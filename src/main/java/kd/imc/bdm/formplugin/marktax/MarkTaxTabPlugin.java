/*
 * Hosts two embedded list pickers in tabs, one over goods quote records and one over tax
 * classification codes, and passes whichever pick is made back to the opening form. Both lists are
 * built from the same custom parameters the caller supplied: orgid, xmmc, TOBACCO_LABEL and
 * OIL_LABLE. After both are shown, a lookup picks the starting tab: if no goods record matches the
 * org and name, the tax code tab is brought forward. Each list carries its own close action id,
 * which closedCallBack uses to label the result as mark or tax before closing this form.
 */
package kd.imc.bdm.formplugin.marktax;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.GoodsUtil;

public class MarkTaxTabPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 查找事项码时 由于不知道具体是要打开  商品信息 还是 税收分类编码 所以需要先打开税收分类编码  打开前判断一下有没有值

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The orgid parameter may arrive as Integer or Long, so it is widened to Long here; a
        // plain cast to Long would fail on an Integer.
        Long orgId = 0L;
        if (customParams.get("orgid") instanceof Integer) {
            orgId = ((Integer) customParams.get("orgid")).longValue();
        } else {
            orgId = (Long) customParams.get("orgid");
        }
        loadMarkInvoiceView(orgId);
        loadTaxTypeCodeView();

        String xmmc = this.getView().getFormShowParameter().getCustomParam("xmmc");

        // This existence check builds its own filter, separate from the list filters made in
        // createMarkInvoiceFilter, so the tobacco label does not affect which tab opens.
        QFilter markFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);

        if (StringUtils.isNotBlank(xmmc)) {
            markFilter.and("name", "like", "%" + xmmc + "%");
        }
        // For example, with xmmc "abc" the query looks for goods whose name contains abc. If none
        // exist, the goods tab would show nothing, so the tax code tab is activated instead.
        if (!QueryServiceHelper.exists("bdm_goods_info", markFilter.toArray())) {
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab("taxtypecode");
        }
    }

    /**
     * 加载商品信息列表
     *
     * @param orgId
     */
    private void loadMarkInvoiceView(Long orgId) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_goods_quote", false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("markinvoice");

        //所有的参数都在customParams中
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Filters are appended directly to the list's own QFilter list, so they must be in place
        // before showForm is called below.
        createMarkInvoiceFilter(showParameter, customParams);

        CloseCallBack closeCallBack = new CloseCallBack(this, "goods_close");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParam("orgid", orgId);

        this.getView().showForm(showParameter);
    }

    private void createMarkInvoiceFilter(ListShowParameter showParameter, Map<String, Object> customParams) {
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        String tobaccoLabel = (String) customParams.get("TOBACCO_LABEL");
        String oilLable = (String) customParams.get("OIL_LABLE");
        String xmmc = (String) customParams.get("xmmc");

        createTobaccoFilter(tobaccoLabel, filters);
        createOilFilter(oilLable, filters);
        // 按照项目名称过滤
        createGoodNameFilter(xmmc, filters);
    }

    private void createGoodNameFilter(String xmmc, List<QFilter> filters) {
        if (StringUtils.isNotBlank(xmmc)) {
            QFilter filter = new QFilter("name", "like", "%" + xmmc + "%");
            filters.add(filter);
        }
    }

    private void createTobaccoFilter(String tobaccoLabel, List<QFilter> filters) {
        // Label 2 keeps only goods whose merged tax code starts with the 1030402 prefix and label
        // 0 excludes them. Any other value, null included, adds no filter.
        if ("2".equals(tobaccoLabel)) {
            filters.add(new QFilter("taxcode.mergecode", "like", "1030402%"));
        } else if ("0".equals(tobaccoLabel)) {
            filters.add(new QFilter("taxcode.mergecode", "not like", "1030402%"));
        }
    }

    private void createOilFilter(String oilLable, List<QFilter> filters) {

    }

    /**
     * 加载税收分类编码列表
     */
    private void loadTaxTypeCodeView() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("er_taxclasscode_queto", false);

        //所有的参数都在customParams中
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String tobaccoLabel = (String) customParams.get("TOBACCO_LABEL");
        String oilLable = (String) customParams.get("OIL_LABLE");
        String xmmc = (String) customParams.get("xmmc");

        // The item name and the show parameter go to GoodsUtil.queryByGoodsName, while the two
        // label values are forwarded as custom params for the opened list to read.
        GoodsUtil.queryByGoodsName(xmmc, showParameter);

        Map<String, Object> taxRateParams = showParameter.getCustomParams();
        taxRateParams.put("TOBACCO_LABEL", tobaccoLabel);
        taxRateParams.put("OIL_LABLE", oilLable);

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("taxtypecode");
        CloseCallBack closeCallBack = new CloseCallBack(this, "tax_close");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        // A null return sends nothing to the parent, but the form still closes in every case,
        // because close is called after both branches.
        if ("goods_close".equals(key) && closedCallBackEvent.getReturnData() != null) {

            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("type", "mark");
            returnMap.put("result", closedCallBackEvent.getReturnData());
            this.getView().returnDataToParent(returnMap);
        } else if ("tax_close".equals(key) && closedCallBackEvent.getReturnData() != null) {

            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("type", "tax");
            returnMap.put("result", closedCallBackEvent.getReturnData());
            this.getView().returnDataToParent(returnMap);
        }
        this.getView().close();
    }
}
