/*
 * Runs the remark settings list, restricted to the current request's organization. Deletion takes
 * two steps: itemClick checks that rows are selected, confirmDeleteRemark saves their primary keys
 * as JSON in the page cache and opens a confirmation box, and confirmCallBack reads the keys back.
 * On a Yes it deletes both the remarks and their stored field selections, then refreshes the list
 * and clears the selection. A hyperlink opens the remark bill for editing in a new tab, and that
 * bill's close callback refreshes the list when it returns data.
 */
package kd.imc.bdm.formplugin.remarksetting;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.RemarkHelper;
import kd.imc.bdm.common.util.ViewUtil;

public class RemarkSettingListPlugin extends AbstractListPlugin {

    private static final String DELETE_CONFIRM_KEY = "deleteconfirm";
    private static final String ADD_CALL_BACK = "remarkSettingAddCallBack";

    @Override
    public void setFilter(SetFilterEvent evt) {
        // The list only shows rows whose org equals the org id of the current request context.
        evt.getCustomQFilters().add(new QFilter("org", "=", RequestContext.get().getOrgId()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏关闭按钮
        HiddenButtonHelper.hideClose(this, new String[]{"baritemap1"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection rows = view.getSelectedRows();
        String itemKey = evt.getItemKey();
        if ("remarkdelete".equals(itemKey)) {
            // A null or empty selection shows a tip and returns before any confirmation box opens.
            if (rows == null || rows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的备注",
                        "RemarkSettingListPlugin_0", "imc-bdm-formplugin"));
                return;
            }
            confirmDeleteRemark(rows.getPrimaryKeyValues());
        }
    }

    public void confirmDeleteRemark(Object[] pks) {
        // The keys are kept in the page cache because the confirmation result arrives as a
        // separate event. The cache key "deleteselectids" must match the one confirmCallBack reads
        // and removes.
        this.getPageCache().put("deleteselectids", SerializationUtils.toJsonString(pks));
        ViewUtil.openConfirm(DELETE_CONFIRM_KEY, ResManager.loadKDString("确定删除所选数据吗",
                "RemarkSettingListPlugin_1", "imc-bdm-formplugin"), this, ResManager.loadKDString("关闭",
                "RemarkSettingListPlugin_2", "imc-bdm-formplugin"), ResManager.loadKDString("确定",
                "RemarkSettingListPlugin_3", "imc-bdm-formplugin"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String pksCache = this.getPageCache().get("deleteselectids");
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            List<Object> pks = JSON.parseArray(pksCache, Object.class);
            // The same key array is passed to both deletes, so a remark and its saved field
            // selections are removed together.
            RemarkHelper.deleteRemark(pks.toArray());
            RemarkHelper.deleteSelectRemark(pks.toArray());
            // The cache entry is removed on both branches, so the next confirmation starts without
            // keys left over from this one.
            this.getPageCache().remove("deleteselectids");
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            //清空选中的数据
            billList.clearSelection();
        } else {
            this.getPageCache().remove("deleteselectids");
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default link handling leaves only the bill opened below.
        args.setCancel(true);
        BillShowParameter parameter = new BillShowParameter();
        // 设置操作状态：编辑
        parameter.setStatus(OperationStatus.EDIT);
        // 设置打开方式：新标签页
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BillList billList = this.getControl("billlistap");
        parameter.setFormId("bdm_remark");
        // Only the row currently focused in billlistap is opened, even if several rows are ticked.
        parameter.setPkId(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        parameter.setCloseCallBack(new CloseCallBack(this, ADD_CALL_BACK));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (ADD_CALL_BACK.equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            // The success notice and the list refresh only happen when the bill returns data;
            // closing it without returning data leaves the list as it is.
            if (returnData != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "RemarkSettingListPlugin_4", "imc-bdm-formplugin"), 1000);
                this.getView().invokeOperation("refresh");
            }
        }
    }

}
