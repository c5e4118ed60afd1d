/*
 * Maintains scan-to-invoice QR code settings stored as bdm_scaninvoice_setting records, edited in
 * two entry grids: invsm_goodsinfo_setting holds rows for the current org's tax number, and
 * invsm_goodsinfo_setting2 holds rows of scan type "2". When new data is created, the form sets
 * taxno and then loads both grids from the stored records. Saving a grid validates its rows,
 * deletes the matching stored records, saves rebuilt ones and refreshes the view. Syncing first
 * saves the first grid, then sends its rows as JSON through SendMsg2Imac. Field clicks open
 * pickers whose close callback writes the chosen record into the row, and display flags enable or
 * disable their dependent fields.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.issuesetting.scan.ScanQrkeyVo;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * 动态二维码设置插件
 */
public class DynamicQRCodeSettingPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Toolbar item keys handled in itemClick: gsave saves the first grid, gsave2 saves the second
     * grid, and synctoimac saves and then syncs the first grid.
     */
    private static final String BUTTON_SCANVOICE_SETTING_SAVE = "gsave";

    private static final String BUTTON_SCANVOICE_SETTING_SAVE2 = "gsave2";
    private static final String BUTTON_SYNC_TO_ISMC = "synctoimac";
    /**
     * Entry names of the two grids; the suffix-2 grid uses field names ending in 2.
     */
    private static final String INVSM_GOODSINFO_SETTING = "invsm_goodsinfo_setting";
    private static final String INVSM_GOODSINFO_SETTING2 = "invsm_goodsinfo_setting2";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        OrgHelper.checkOrgIsImport(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // Item clicks from these toolbars reach itemClick, and clicks on the three fields
        // registered below reach click.
        this.addItemClickListeners("goodstool","goodstool2","drtool");
        this.addClickListeners("eqinfono","goodsname","systemcode");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // taxno must be in the model before initDefaultGoodsInfo runs, because that method filters
        // stored records by the model's taxno.
        String taxNo = TaxUtils.getCurrentOrgTaxNo();
        this.getModel().setValue("taxno", taxNo);
        this.initDefaultGoodsInfo();//加载默认开票项
        this.loadBillCenterConfig();//加载单据中心电子发票开票设置

    }

    /**
     * Queries every property of the stored settings whose eqinfotaxno equals the model's taxno and
     * returns with no rows when none match. Otherwise it creates one row per record in a single
     * batch, so row i is filled from record i.
     */
    private void initDefaultGoodsInfo() {
        QFilter filter = new QFilter("eqinfotaxno", "=", getModel().getValue("taxno"));
        DynamicObjectCollection qrKeyList = QueryServiceHelper.query("bdm_scaninvoice_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"), filter.toArray());
        if (CollectionUtils.isEmpty(qrKeyList))
            return;
        this.getModel().batchCreateNewEntryRow("invsm_goodsinfo_setting", qrKeyList.size());
        for (int i = 0; i < qrKeyList.size(); i++) {
            // Enable state is set from the stored display flags first. setModelValue then writes
            // every listed stored value into the row, including the required flags and remark
            // tips.
            setCheckBoxEnable(qrKeyList.get(i).getString("phonedisplayflag"), i, "phonerequiredflag");
            setCheckBoxEnable(qrKeyList.get(i).getString("emaildisplayflag"), i, "emailrequiredflag");
            setInputEnable(qrKeyList.get(i).getString("remarkdisplayflag"), i, "remarktips");
            setModelValue(qrKeyList.get(i), i, "number", "invoicetype", "eqinfono", "eqinfotaxno", "goodsname", "goodscode"
                    , "price", "taxrate", "defaultgoods", "scantype", "qrcodevalidity", "systemcode"
                    , "phonedisplayflag", "phonerequiredflag", "emaildisplayflag", "emailrequiredflag"
                    , "remarkdisplayflag", "remarktips", "buyerinfoabled");
        }

    }

    private void loadBillCenterConfig() {
        // Loads records of scan type "2" for any tax number and appends one row per record,
        // mapping each field to the same name with a 2 suffix.
        QFilter filter = new QFilter("scantype", "=", "2");
        DynamicObjectCollection qrKeyList = QueryServiceHelper.query("bdm_scaninvoice_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"), filter.toArray());
        for (DynamicObject obj : qrKeyList) {
            int index = this.getModel().createNewEntryRow("invsm_goodsinfo_setting2");
            this.getModel().setValue("invoicetype2", obj.getString("invoicetype"),index);
            this.getModel().setValue("phonedisplayflag2", obj.getString("phonedisplayflag"), index);
            this.getModel().setValue("phonerequiredflag2", obj.getString("phonerequiredflag"), index);
            this.getModel().setValue("emaildisplayflag2", obj.getString("emaildisplayflag"), index);
            this.getModel().setValue("emailrequiredflag2", obj.getString("emailrequiredflag"), index);
            this.getModel().setValue("remarkdisplayflag2", obj.getString("remarkdisplayflag"), index);
            this.getModel().setValue("remarktips2", obj.getString("remarktips"), index);
        }
    }

    /**
     * Copies each named property of the record into the same-named field of row i, so every key
     * must exist on both the record and the grid.
     */
    private void setModelValue(DynamicObject qrKey, int i, String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, qrKey.get(key), i);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys not listed in the switch do nothing.
        String key = evt.getItemKey();
        switch (key) {
            case BUTTON_SCANVOICE_SETTING_SAVE2:
                // The save permission is checked before each of the three actions.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                this.saveBillCenterConfig(true);
                break;
            case BUTTON_SCANVOICE_SETTING_SAVE:
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                this.saveDefaultGoods(true);
                break;
            case BUTTON_SYNC_TO_ISMC:
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                this.sync2IMAC();
                break;
        }
    }

    /**
     * Rebuilds each grid-2 row as a new record with scantype "2", updatedate set to now and
     * extendflag true. It then deletes every stored scan type "2" record and saves the new ones,
     * so the store mirrors the grid. Passing false for isSave suppresses the success notification.
     */
    private void saveBillCenterConfig(boolean isSave) {
        DynamicObjectCollection qrKeyList = this.getModel().getEntryEntity(INVSM_GOODSINFO_SETTING2);
        List<DynamicObject> goodsInfo = Lists.newArrayListWithCapacity(qrKeyList.size());
        for (int i = 0; i < qrKeyList.size(); i++) {
            DynamicObject qrKeyDynamicObject = qrKeyList.get(i);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_scaninvoice_setting");
            obj.set("scantype", "2");
            obj.set("invoicetype", qrKeyDynamicObject.getString("invoicetype2"));
            obj.set("phonedisplayflag", qrKeyDynamicObject.get("phonedisplayflag2"));
            obj.set("phonerequiredflag", qrKeyDynamicObject.get("phonerequiredflag2"));
            obj.set("emaildisplayflag", qrKeyDynamicObject.get("emaildisplayflag2"));
            obj.set("emailrequiredflag", qrKeyDynamicObject.get("emailrequiredflag2"));
            obj.set("remarkdisplayflag", qrKeyDynamicObject.get("remarkdisplayflag2"));
            obj.set("remarktips", qrKeyDynamicObject.get("remarktips2"));
            obj.set("updatedate", new Date());
            obj.set("extendflag", Boolean.TRUE);
            goodsInfo.add(obj);
        }
        QFilter filter = new QFilter("scantype","=","2");
        // The delete runs even when the grid is empty, so saving an empty grid removes all scan
        // type "2" settings.
        DeleteServiceHelper.delete("bdm_scaninvoice_setting",filter.toArray());//清空原先设置
        if(qrKeyList.size() > 0){
            ImcSaveServiceHelper.save(goodsInfo);
        }
        // Refresh reloads the form after the store has been replaced.
        this.getView().invokeOperation("refresh");
        if (isSave) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存扫码开票项成功！", "DynamicQRCodeSettingPlugin_1", "imc-bdm-formplugin", new Object[0]), 2000);
        }
    }

    /**
     * Requires at least one row in the first grid. It saves and validates that grid without a
     * notification, converts each row to a ScanQrkeyVo, and sends all rows as one JSON array. The
     * response message is shown as success only when its error code equals ErrorType.SUCCESS.
     */
    private void sync2IMAC() {
        DynamicObjectCollection qrKeyList = getModel().getEntryEntity(INVSM_GOODSINFO_SETTING);
        if (qrKeyList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("单据体分录不能为空，请先新增一条分录",
                    "DynamicQRCodeSettingPlugin_0", "imc-bdm-formplugin", new Object[0]));
            return;
        }
        // A row failing validation throws KDBizException inside saveDefaultGoods, so the sync
        // stops before anything is sent.
        saveDefaultGoods(false);
        JSONArray jsonArray = new JSONArray();
        DynamicObject qrKeyDynamicObject;
        for (int i = 0; i < qrKeyList.size(); i++) {
            qrKeyDynamicObject = qrKeyList.get(i);
        	this.checkItems(i, qrKeyDynamicObject);    	
        	ScanQrkeyVo scanQrkeyVo = DynamicObjectUtil.dynamicObject2Bean(ScanQrkeyVo.class, qrKeyList.get(i));
            jsonArray.add(JSONObject.toJSON(scanQrkeyVo));

        }
        MsgResponse msgResponse = SendMsg2Imac.syncQrKey(jsonArray);
        // The constant's code is the receiver, so a null error code falls into the error branch.
        if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            this.getView().showSuccessNotification(msgResponse.getErrorMsg());
        } else {
            this.getView().showErrorNotification(msgResponse.getErrorMsg());
        }
    }
    /**
     * Validation runs inside the build loop, before the delete. The first bad row therefore throws
     * before any stored record is removed or saved. Each valid row is copied into a new record,
     * stamped with updatedate and extendflag, and replaces all stored records for the model's
     * taxno.
     */
    private void saveDefaultGoods(boolean isSave){
        DynamicObjectCollection qrKeyList = getModel().getEntryEntity(INVSM_GOODSINFO_SETTING);
        //保存前逐行校验
        List<DynamicObject> goodsInfo = Lists.newArrayListWithCapacity(qrKeyList.size());
        DynamicObject qrKeyDynamicObject;
        for (int i = 0; i < qrKeyList.size(); i++) {
            qrKeyDynamicObject = qrKeyList.get(i);
            this.checkItems(i, qrKeyDynamicObject);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_scaninvoice_setting");
            DynamicObjectUtil.copyDynamicObject(qrKeyDynamicObject, obj);
            obj.set("updatedate", new Date());
            obj.set("extendflag", Boolean.TRUE);
            goodsInfo.add(obj);
        }
        // The delete is limited to the current tax number, so settings of other tax numbers and
        // the scan type "2" settings keyed elsewhere are kept.
        QFilter filter = new QFilter("eqinfotaxno", "=", getModel().getValue("taxno"));
        DeleteServiceHelper.delete("bdm_scaninvoice_setting",filter.toArray());//清空原先设置
        if(qrKeyList.size() > 0){
            ImcSaveServiceHelper.save(goodsInfo);
        }
        this.getView().invokeOperation("refresh");
        if (isSave) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存扫码开票项成功！", "DynamicQRCodeSettingPlugin_1", "imc-bdm-formplugin", new Object[0]), 2000);
        }
    }

    /**
     * Applies to every row: invoice type and system code must not be blank, and the default item
     * flag needs a goods name. Messages use index = i + 1, so the first row is reported as row 1.
     * The remaining rules apply only when scantype equals the string "1".
     */
    private void checkItems(int i, DynamicObject qrKeyDynamicObject) {
        int index = i + 1;
        String invoiceTypes = qrKeyDynamicObject.getString("invoicetype");
        if (StringUtils.isBlank(invoiceTypes)) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("第%d行发票类型不能为空！",
                            "DynamicQRCodeSettingPlugin_2", "imc-bdm-formplugin", new Object[0]), index));
        }
        if (StringUtils.isBlank(qrKeyDynamicObject.getString("goodsname"))
                && qrKeyDynamicObject.getBoolean("defaultgoods")) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "第%d行商品名称为空时，默认开票项不可开启！", "DynamicQRCodeSettingPlugin_3",
                    "imc-bdm-formplugin", new Object[0]), index));
        }
        if (StringUtils.isBlank(qrKeyDynamicObject.getString("systemcode"))) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("第%d行业务系统编码不能为空！",
                            "DynamicQRCodeSettingPlugin_4", "imc-bdm-formplugin", new Object[0]), index));
        }
        if (!"1".equals(qrKeyDynamicObject.get("scantype"))) {
            return;
        }
        // Splits on commas, trims and drops blanks; for example "a, ,b" gives ["a","b"].
        List<String> invoiceArray = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(invoiceTypes);
        //判断非数管所有发票格式
        if(StringUtils.isBlank(qrKeyDynamicObject.getString("eqinfono")) && !InvoiceUtils.getAllEInvoiceType().containsAll(invoiceArray)){
            throw new KDBizException(String.format(
                    ResManager.loadKDString("第%d行扫码类型为扫码开票时且发票种类包含非数电票时，设备编号不能为空！",
                            "DynamicQRCodeSettingPlugin_5", "imc-bdm-formplugin", new Object[0]), index));
        }
        // A field that is hidden cannot be required, and the same rule applies to email. A remark
        // tip is allowed only when the remark is displayed.
        if(!qrKeyDynamicObject.getBoolean("phonedisplayflag") && qrKeyDynamicObject.getBoolean("phonerequiredflag")){
            throw new KDBizException(String.format(
                    ResManager.loadKDString("第%d行手机号码不显示时，手机号码不能设置为必填！",
                            "DynamicQRCodeSettingPlugin_6", "imc-bdm-formplugin", new Object[0]), index));
        }
        if(!qrKeyDynamicObject.getBoolean("emaildisplayflag") && qrKeyDynamicObject.getBoolean("emailrequiredflag")){
            throw new KDBizException(String.format(
                    ResManager.loadKDString("第%d行电子邮箱不显示时，电子邮箱不能设置为必填！",
                            "DynamicQRCodeSettingPlugin_7", "imc-bdm-formplugin", new Object[0]), index));
        }
        if(!qrKeyDynamicObject.getBoolean("remarkdisplayflag") && StringUtils.isNotBlank(qrKeyDynamicObject.getString("remarktips"))){
            throw new KDBizException(String.format(ResManager.loadKDString("第%d行备注不显示时，备注提示不需要填写！",
                    "DynamicQRCodeSettingPlugin_8", "imc-bdm-formplugin", new Object[0]), index));
        }

    }

    @Override
    public void click(EventObject evt) {
        // The control key chooses which list page opens; each key also appears as an action id
        // handled in closedCallBack.
        Control control = (Control) evt.getSource();
        QFilter filter;
        switch (control.getKey()) {
            case "eqinfono":
                // Lists tax equipment whose epinfo.number is the model's taxno, with authstatus
                // and disen both "1". Equipment numbers already used in any grid row are excluded,
                // including the one in the clicked row.
                filter = new QFilter("epinfo.number","=",getModel().getValue("taxno")).and("authstatus","=","1").and("disen","=","1");
                //设备编号不能重复
                DynamicObjectCollection goods = getModel().getEntryEntity(INVSM_GOODSINFO_SETTING);
                if(null != goods) {
                    Object[] devNos = goods.stream().map(good -> good.getString("eqinfono")).filter(StringUtils::isNotBlank).toArray();
                    // The not-in condition is added only when at least one row has a device
                    // number.
                    if (devNos.length != 0) {
                        filter.and("equipmentno", "not in", devNos);
                    }
                }
                ViewUtil.openListPage(this,filter,"bdm_tax_equipment", "eqinfono");
                break;
            case "goodsname":
                ViewUtil.openListPage(this, ImcBaseDataHelper.getGoodsInfoFilter(RequestContext.get().getOrgId()),
                        "bdm_goods_listmodal", "goodsname");
                break;
            case "systemcode":
                // A null filter leaves the app access config list unfiltered.
                ViewUtil.openListPage(this, null,"invsm_app_access_config", "systemcode");
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // returnData is null when the picker closes without a selection. Otherwise only the first
        // selected row's primary key is used.
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if (null != returnData) {
            Object sid = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            DynamicObject obj;
            switch (actionId) {
                case "eqinfono":
                    obj = BusinessDataServiceHelper.loadSingle(sid, "bdm_tax_equipment");
                    // setValue is called here without a row index.
                    getModel().setValue("eqinfono", obj.get("equipmentno"));
                    break;
                case "goodsname":
                    obj = BusinessDataServiceHelper.loadSingle(sid, "bdm_goods_info");
                    getModel().setValue("goodsname", obj.get("name"));
                    getModel().setValue("goodscode", obj.get("number"));
                    getModel().setValue("taxrate", obj.get("taxrate"));
                    // Stores the larger of price and prices, counting either as 0 when its text is
                    // empty. For example, 12.5 and 15 gives 15.
                    String price = obj.get("price")+"";
                    String prices = obj.get("prices")+"";
                    getModel().setValue("price",Math.max(StringUtils.isEmpty(price)?0:Double.parseDouble(price), StringUtils.isEmpty(prices)?0:Double.parseDouble(prices)));
                    break;
                case "systemcode":
                    obj = BusinessDataServiceHelper.loadSingle(sid, "invsm_app_access_config");
                    getModel().setValue("systemcode", obj.get("code"));
                    break;
            }
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is read. newValue comes from String.valueOf, so a null
        // new value becomes the text "null".
        String key = e.getProperty().getName();
        ChangeData[] cs = e.getChangeSet();
        if (cs == null || cs.length == 0)
            return;
        String newValue = String.valueOf(cs[0].getNewValue());
        // Clearing the goods name also clears the goods code, tax rate and price picked with it.
        if ("goodsname".equals(key) && StringUtils.isEmpty(newValue)) {
            this.getModel().setValue("goodscode", "");
            this.getModel().setValue("taxrate", "");
            this.getModel().setValue("price", "");
        }

        // Any display flag other than "true" unticks and disables its required flag in that row.
        if ("phonedisplayflag".equals(key)) {
            setCheckBoxEnable(newValue,cs[0].getRowIndex(),"phonerequiredflag");
        }
        if ("emaildisplayflag".equals(key)) {
            setCheckBoxEnable(newValue,cs[0].getRowIndex(),"emailrequiredflag");
        }
        // When the remark is hidden, the remark tip is cleared and disabled; when it is displayed,
        // the tip is enabled. setInputEnable then applies the same state to that row.
        if ("remarkdisplayflag".equals(key)) {
            if (!newValue.equals("true")){
                getModel().setValue("remarktips", null);
                this.getView().setEnable(Boolean.FALSE, cs[0].getRowIndex(), new String[] {"remarktips"});

            }else{
                this.getView().setEnable(Boolean.TRUE, cs[0].getRowIndex(), new String[] {"remarktips"});
            }
            setInputEnable(newValue,cs[0].getRowIndex(),"remarktips");
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // For the first grid only, the new row is taken to be the last row. It receives the header
        // taxno as eqinfotaxno and a random 10-character alphanumeric number.
        EntryProp pro = e.getEntryProp();
        if(INVSM_GOODSINFO_SETTING.equals(pro.getName())){
            DynamicObjectCollection goods = getModel().getEntryEntity(INVSM_GOODSINFO_SETTING);
            getModel().setValue("eqinfotaxno",getView().getModel().getValue("taxno"),goods.size() - 1);
            getModel().setValue("number", RandomStringUtils.randomAlphanumeric(10), goods.size() - 1);
        }
    }

    /**
     * Any value except the exact text "true", including null or empty, sets the checkbox to false
     * and disables it. "true" only enables the checkbox and leaves its value unchanged.
     */
    private void setCheckBoxEnable(String flag,int rowindex,String labelname) {
        if (StringUtils.isEmpty(flag) || !flag.equals("true")) {
            getModel().setValue(labelname, Boolean.FALSE, rowindex);
            this.getView().setEnable(Boolean.FALSE, rowindex, new String[] {labelname});
        }else{
            this.getView().setEnable(Boolean.TRUE, rowindex, new String[] {labelname});
        }
    }

    /**
     * Same rule as setCheckBoxEnable, but a text field is cleared to null instead of set to false.
     */
    private void setInputEnable(String remarkdisplayflag, int rowindex, String labelname){
        if (StringUtils.isEmpty(remarkdisplayflag) || !remarkdisplayflag.equals("true")) {
            getModel().setValue(labelname, null, rowindex);
            this.getView().setEnable(Boolean.FALSE, rowindex, new String[] {labelname});
        }else{
            this.getView().setEnable(Boolean.TRUE, rowindex, new String[] {labelname});
        }
    }
}
