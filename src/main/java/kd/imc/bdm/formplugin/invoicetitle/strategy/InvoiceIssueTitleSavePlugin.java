/*
 * Drives an invoice-title strategy form built around three parts: a custom HTML control
 * ("epnamequery") that edits the buyer name, a customer entry ("cust") whose rows can fill the
 * header tax number and name, and an "items" entry of other-info rows. A name lookup makes a round
 * trip: customEvent stores the typed name and asks the client for a callback, then clientCallBack
 * queries companies by that name and pushes the list back to the control. The customer F7 lookup
 * is filtered in beforeF7Select so that it hides customers already used by this form or by other
 * strategies of the same org. Other-info rows are added or edited in the OTHER_FORM dialog and
 * written back in closedCallBack.
 */
package kd.imc.bdm.formplugin.invoicetitle.strategy;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.InvIssueTitleConstant;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.model.TitleOtherItem;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class InvoiceIssueTitleSavePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Serves both as an event name from the HTML control and as the client callback key, so one
     * name query takes two trips between server and client.
     */
    private static final String EVENT_QUERY_TITLE = "queryTitle";

    /**
     * Key in every payload pushed to the control, telling it which event the data answers.
     */
    private static final String CUSTOM_EVENT = "eventkey";

    private static final String EVENT_UPDATE_BUYER_TAX_NO = "updateBuyerTaxNo";

    @Override
    public void afterBindData(EventObject e) {
        // Initial payload for the custom control. The model field "name" is hidden below, so this
        // control is the only visible editor of the buyer name.
        Map<String, Object> showDataMap = new HashMap<>();
        CustomControl control = this.getControl("epnamequery");
        showDataMap.put("showSearchIcon","none");
        showDataMap.put("inputStyle","border: none; border-bottom: 1px solid #999;");
        showDataMap.put("buyerNameTxt",((OrmLocaleValue) getModel().getValue("name")).getLocaleValue());
        showDataMap.put("pageId",this.getView().getPageId());
        showDataMap.put("time",System.currentTimeMillis());
        control.setData(showDataMap);

        // "eleschedule" is shown only when the stored config value equals the config type string
        // itself; any other value, including a missing one, hides it.
        boolean visible = CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType().equals(ImcConfigUtil.getValue(CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType(), CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigKey()));
        getView().setVisible(visible, "eleschedule");
        getView().setVisible(false, "name");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        // The name is set on the model before the callback is requested, because clientCallBack
        // reads it back from the model to run the company query.
        if (EVENT_QUERY_TITLE.equals(event)) {
            getModel().setValue("name", eventArgs);
            getView().addClientCallBack(EVENT_QUERY_TITLE);
        } else if (EVENT_UPDATE_BUYER_TAX_NO.equals(event)) {
            // The payload is JSON with "name" and "tax". The name is always overwritten, but taxno
            // changes only for a non-blank tax, so an update that carries only a name keeps the
            // existing tax number.
            JSONObject argsJson = JSONObject.parseObject(eventArgs);
            IDataModel model = this.getModel();
            model.setValue("name", argsJson.getString("name"));
            String tax = argsJson.getString("tax");
            if (StringUtils.isNotBlank(tax)) {
                model.setValue("taxno", argsJson.getString("tax"));
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (EVENT_QUERY_TITLE.equals(e.getName())) {
            // Runs the company query on the name stored in customEvent. The result list goes back
            // with the event key so the control can match the reply to its request.
            String buyerName = ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue();
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put(CUSTOM_EVENT, EVENT_QUERY_TITLE);
            OpenInvoiceService openInvoiceService = new OpenInvoiceService();
            List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(buyerName);
            showDataMap.put("companyInfos", companyInfos);
            CustomControl control = this.getControl("epnamequery");
            showDataMap.put("time", System.currentTimeMillis());
            showDataMap.put("pageId", this.getView().getPageId());
            control.setData(showDataMap);
        }
    }

    @Override
    public void registerListener(EventObject e){
        //ToolItem
        this.addItemClickListeners("toolbarap");
        // These four buttons act on the "items" entry through click. The custom F7 registers this
        // plugin so that beforeF7Select can narrow the choices.
        this.addClickListeners("otheradd", "setotherdefault", "otheredit", "delother");
        BasedataEdit custom = this.getView().getControl("custom");
        custom.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = ((Control) evt.getSource());
        switch (control.getKey()) {
            case "otheradd":
                // No parameters are passed here. closedCallBack treats any returned item whose
                // operate is not "edit" as new and appends a row.
                ViewUtil.openDialog(this, null, InvIssueTitleConstant.OTHER_FORM, InvIssueTitleConstant.OTHER_FORM);
                break;
            case "setotherdefault":
                setOtherDefaultOrDeleteOrEdit(0);
                break;
            case "otheredit":
                setOtherDefaultOrDeleteOrEdit(2);
                break;
            case "delother":
                setOtherDefaultOrDeleteOrEdit(1);
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("custom".equals(e.getProperty().getName())) {
            // Only the first change in the set is used, and its row index points into the "cust"
            // entry.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject custom = (DynamicObject) changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            IDataModel model = this.getModel();
            // Clearing the customer blanks the three copied columns on that row and skips the
            // header fill-in.
            if (custom == null) {
                model.setValue("customerno", "", rowIndex);
                model.setValue("customername", "", rowIndex);
                model.setValue("customertaxno", "", rowIndex);
                return;
            }
            model.setValue("customerno", custom.get("number"), rowIndex);
            model.setValue("customername", custom.get("name"), rowIndex);
            model.setValue("customertaxno", custom.get("tx_register_no"), rowIndex);
            // 仅有一个客户时，用其税号和名称补全空的抬头信息
            DynamicObjectCollection items = this.getModel().getEntryEntity("cust");
            // The fill-in applies only when the entry has exactly one row. With two rows, picking
            // a customer leaves taxno and name alone. When the name is filled, it is also pushed
            // to the HTML control with "updateTitle", because the model field itself is hidden.
            if (items.getRowCount() == 1) {
                if (StringUtils.isBlank(this.getModel().getValue("taxno"))) {
                    this.getModel().setValue("taxno", custom.get("tx_register_no"));
                }
                if (StringUtils.isBlank(((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue())) {
                    this.getModel().setValue("name", custom.get("name"));
                    Map<String, Object> showDataMap = new HashMap<>();
                    showDataMap.put("buyername", custom.getString("name"));
                    showDataMap.put(CUSTOM_EVENT, "updateTitle");
                    ViewUtil.bindDataToHtml(this, showDataMap, "epnamequery");
                }
            }

        }
        // Any change of buyer type blanks both taxno and idcode, whatever the old and new values
        // are.
        if ("buyertype".equals(e.getProperty().getName())) {
            this.getModel().setValue("taxno", "");
            this.getModel().setValue("idcode", "");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Ids are gathered first from this form's unsaved rows and then from every strategy
        // matched by the org filter. The HashSet collapses duplicates, such as rows of the
        // strategy being edited once it has been saved.
        Set<Long> custIdSet = Sets.newHashSet();
        DynamicObjectCollection custRows = this.getModel().getEntryEntity("cust");
        custRows.forEach(o -> custIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(o.get("custom"))));
        // 排除已被其他抬头策略使用的客户
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("createorg"));
        // An empty create org, read as id 0, falls back to the org of the current request.
        orgId = orgId == 0L ? RequestContext.get().getOrgId() : orgId;
        QFilter filter = ImcBaseDataHelper.getInvTitleFilter(orgId);
        DynamicObject[] issueArray = BusinessDataServiceHelper.load("bdm_invice_title_strate", PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true), filter.toArray());
        for (DynamicObject issue : issueArray) {
            DynamicObjectCollection custArray = issue.getDynamicObjectCollection("cust");
            custArray.forEach(o -> custIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(o.get("custom"))));
        }
        Control control = ((Control) event.getSource());
        // The strategies are loaded for every F7 on the form, but the exclusion filter is applied
        // only when the source control is "custom".
        if (control.getKey().equals("custom")) {
            filter = new QFilter("id", "not in", custIdSet.toArray());
            List<QFilter> filterList = Lists.newArrayListWithExpectedSize(1);
            filterList.add(filter);
            event.setCustomQFilters(filterList);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only results from the other-info dialog are handled. A null return, as when the dialog
        // closes without data, changes nothing.
        if (InvIssueTitleConstant.OTHER_FORM.equals(event.getActionId())) {
            TitleOtherItem otherItem = (TitleOtherItem) event.getReturnData();
            if (Objects.nonNull(otherItem)) {
                setOtherItemToCache(otherItem);
            }
        }
    }

    private void setOtherItemToCache(TitleOtherItem otherItem) {
        // For an edit, the data goes back into the row recorded in selectRow, which
        // setOtherDefaultOrDeleteOrEdit set before opening the dialog. Otherwise a new row is
        // appended.
        if ("edit".equals(otherItem.getOperate())) {
            setItem(otherItem, otherItem.getSelectRow());
        } else {
            int newEntryRow = getModel().createNewEntryRow("items");
            setItem(otherItem, newEntryRow);
        }
    }

    private void setItem(TitleOtherItem otherItem, int row) {
        // A blank address or bank is shown as the localized placeholder, while the other fields
        // are copied as they are, blanks included.
        String tipMsg = ResManager.loadKDString("无", "InvoiceSettingTabPlugin_19", "imc-bdm-formplugin");
        getModel().setValue("otherid", otherItem.getId(), row);
        getModel().setValue("itemaddr", StringUtils.isBlank(otherItem.getAddr()) ? tipMsg : otherItem.getAddr(), row);
        getModel().setValue("itemopeningbank", StringUtils.isBlank(otherItem.getOpeningBank()) ? tipMsg : otherItem.getOpeningBank(), row);
        getModel().setValue("itemcontacts", otherItem.getContacts(), row);
        getModel().setValue("itemmobilephone", otherItem.getMobilePhone(), row);
        getModel().setValue("itememail", otherItem.getEmail(), row);
        getModel().setValue("priority", otherItem.getPriority(), row);
        getModel().setValue("filter_tag", otherItem.getFilter(), row);
        // isdefault is stored as the string "1" or "0", and the edit branch below reads it back
        // the same way.
        getModel().setValue("isdefault", otherItem.getIsDefault() ? "1" : "0", row);
    }

    /**
     * 处理选中的其他信息行
     *
     * @param flag 0 设为默认  1 删除  2 编辑
     */
    private void setOtherDefaultOrDeleteOrEdit(int flag) {
        DynamicObjectCollection collection = this.getView().getModel().getEntryEntity("items");
        EntryGrid entryGrid = this.getControl("items");
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "InvoiceIssueTitleSavePlugin_0", "imc-bdm-formplugin"));
            return;
        }
        // Only the first selected row is acted on, even when several rows are selected.
        int row = entryGrid.getSelectRows()[0];

        DynamicObject object = collection.get(row);
        if (0 == flag) {
            // The selected row gets "1" and every other row gets "0", which leaves at most one
            // default. For example, with 3 rows and row 1 selected, the values become 0, 1, 0.
            for (int i = 0; i < collection.size(); i++) {
                getModel().setValue("isdefault", row == i ? "1" : "0", i);
            }
        } else if (1 == flag) {
            this.getModel().deleteEntryRow("items", row);
        } else {
            // The row is converted to a TitleOtherItem, and its index is stored in selectRow so
            // that setOtherItemToCache overwrites this row instead of appending one. operate and
            // row are also passed to the dialog.
            Map<String, Object> map = new HashMap<>(1);
            TitleOtherItem otherItem = DynamicObjectUtil.dynamicObject2Bean(TitleOtherItem.class, object);
            otherItem.setIsDefault(object.getString("isdefault").equals("1"));
            otherItem.setSelectRow(row);
            map.put("operate", "edit");
            map.put("row", row);
            map.put("otherItem", otherItem);

            ViewUtil.openDialog(this, map, InvIssueTitleConstant.OTHER_FORM, InvIssueTitleConstant.OTHER_FORM);
        }
    }

}
