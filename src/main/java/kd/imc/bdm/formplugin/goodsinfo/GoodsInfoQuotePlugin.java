/*
 * Drives a single-select list of goods info records, used as a picker that hands the chosen record
 * back to the form that opened it. preOpenForm turns off multi-select and setFilter limits the
 * rows to one org. A click on "confirm" loads the selected row in full, returns it to the parent
 * view and closes the list.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

public class GoodsInfoQuotePlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        // Single selection means selectGoodsInfo only has to read the first selected row.
        list.setMultiSelect(false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // The opener can pass the org as the custom parameter "orgid"; without it the list filters
        // by the current user's org.
        Object orgIdObj = customParams.get("orgid");
        long orgId;
        if (orgIdObj == null) {
            orgId = RequestContext.get().getOrgId();
        } else {
            // Going through String.valueOf accepts the parameter whether it arrives as a number or
            // as a string, e.g. 100L or "100" both give 100.
            orgId = Long.parseLong(String.valueOf(orgIdObj));
        }

        e.getCustomQFilters().add(ImcBaseDataHelper.getGoodsInfoFilter(orgId));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("confirm".equals(evt.getItemKey())) {
            selectGoodsInfo();
        }
    }

    private void selectGoodsInfo() {
        IListView view = (IListView) getView();
        ListSelectedRowCollection rows = view.getSelectedRows();
        // With nothing selected, an error notice is shown and the list stays open.
        if (rows.size() <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择常用开票项！", "GoodsInfoQuotePlugin_0", "imc-bdm-formplugin", new Object[0]));
            return;
        }
        // Loads the complete bdm_goods_info record by primary key, so the parent gets every field
        // rather than just the columns shown in the list.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bdm_goods_info");
        getView().returnDataToParent(obj);
        // 关闭弹窗
        getView().close();
    }
}
