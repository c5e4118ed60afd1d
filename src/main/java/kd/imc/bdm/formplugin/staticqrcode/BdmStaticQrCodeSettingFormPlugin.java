/*
 * Runs the static QR code setting form. It fills the enterprise and tax number from the chosen
 * organization and shows or hides the phone and email inputs from their flags. Before saving, it
 * checks the data. Clicking the fieldname text box opens the field selection dialog with the keys
 * already in entry static_qrcode_set_entry. When the dialog closes with selectFieldCallBack, rows
 * with blank keys are removed, one row is appended for each returned map, and the key, type and
 * value columns are locked. A save needs an organization, an enterprise and a tax number. The
 * entry's field keys must be unique, and no other record may have the same organization and tax
 * number. On a save that passes these checks, qrcodestatus is set to "0".
 */
package kd.imc.bdm.formplugin.staticqrcode;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * description: 静态二维码配置插件
 */
public class BdmStaticQrCodeSettingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log LOG = LogFactory.getLog(BdmStaticQrCodeSettingFormPlugin.class);

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);

        // The org field gets both F7 listeners; only afterF7Select does any work.
        addBeforeAndAfterF7SelectListener("org");

        // A click on fieldname opens the selection dialog instead of letting the user type.
        addTextEditClickListener("fieldname");

    }

    /**
     * Keys whose control is not on the view are skipped.
     */
    private void addTextEditClickListener(String... keys) {

        for (String key : keys) {

            TextEdit textEdit = this.getView().getControl(key);

            if (textEdit != null) {

                textEdit.addClickListener(this);

            }

        }

    }

    private void addBeforeAndAfterF7SelectListener(String... keys) {

        for (String key : keys) {

            BasedataEdit basedataEdit = this.getView().getControl(key);

            if (null == basedataEdit){

                continue;

            }

            basedataEdit.addBeforeF7SelectListener(this);

            basedataEdit.addAfterF7SelectListener(this);

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();

        String key = control.getKey();

        switch (key) {

            case "fieldname" :

                //扩展字段选择字段名称支持多选
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("static_qrcode_set_entry");

                // Only non-blank keys are sent, so the dialog hides the fields already configured;
                // blank rows are removed in the callback anyway.
                List<String> fieldKeyList = dynamicObjectCollection.stream().filter(item -> StringUtils.isNotBlank(item.getString("fieldkey"))).map(item -> item.getString("fieldkey")).collect(Collectors.toList());

                Map<String, Object> customParams = new HashMap<>(fieldKeyList.size());

                customParams.put("fieldKeyList", fieldKeyList);

                String tipMsg = ResManager.loadKDString("选择扩展字段弹框", "BdmStaticQrCodePlugin_1", "imc-bdm-formplugin");

                // The action id "selectFieldCallBack" must match the one checked in
                // closedCallBack, or the returned rows are ignored.
                ViewUtil.openDialog(this, tipMsg, customParams, "bdm_static_select_field", "selectFieldCallBack");

                break;

            default:
                break;

        }

    }

    @Override
    public void afterF7Select (AfterF7SelectEvent event) {

        Object pkId;

        ListSelectedRow listSelectedRow = event.getListSelectedRow();

        // If no list row was selected, the first typed input value is used as the primary key. If
        // there is none, an error notification is shown and nothing changes.
        if (listSelectedRow == null) {

            List<Object> inputValues = event.getInputValues();

            if (inputValues == null || inputValues.size() == 0) {

                String tipMsg = ResManager.loadKDString("请在弹框中选择组织对象！", "BdmStaticQrCodeSettingFormPlugin_0", "imc-bdm-formplugin");

                this.getView().showErrorNotification(tipMsg);
                return;
            }

            pkId = inputValues.get(0);

        }else {
            pkId = listSelectedRow.getPrimaryKeyValue();
        }

        // If the organization is not found or has no linked epinfo, epinfo and taxno keep their
        // current values.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_org");

        if (dynamicObject != null) {

            DynamicObject epInfoObject = dynamicObject.getDynamicObject("epinfo");

            if (epInfoObject != null) {

                // epinfo gets the enterprise id and taxno gets the enterprise's number field.
                this.getModel().setValue("epinfo", epInfoObject.getLong("id"));

                this.getModel().setValue("taxno", epInfoObject.getString("number"));

            }

        }

    }

    /**
     * 页面创建数据
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e){

        initStaticQrCodeNumberMethod();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取改变值的属性名
        String key = e.getProperty().getName();

        if ("phone_visable".equals(key)) {

            // Turning a flag off hides its input and also writes false into it, so a hidden input
            // is never left on; turning it on only shows the input.
            Boolean phoneVisible = (Boolean) this.getModel().getValue("phone_visable");

            if (phoneVisible){

                this.getView().setVisible(Boolean.TRUE, "phone_input");

            }else {

                this.getView().setVisible(Boolean.FALSE, "phone_input");

                this.getModel().setValue("phone_input", phoneVisible);

            }

        }else if  ("email_visable".equals(key)){

            Boolean emailVisible = (Boolean) this.getModel().getValue("email_visable");

            if (emailVisible){

                this.getView().setVisible(Boolean.TRUE, "email_input");

            }else {

                this.getView().setVisible(Boolean.FALSE, "email_input");

                this.getModel().setValue("email_input", emailVisible);

            }

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        // Only the save operation is checked; a KDBizException thrown here stops it.
        if ("save".equals(operate.getOperateKey())){

            //组织和企业,静态二维码可以唯一
            String taxNo = (String) this.getModel().getValue("taxno");

            //组织
            DynamicObject orgObject = (DynamicObject) this.getModel().getValue("org");

            //获取关联的企业信息
            DynamicObject epInfoObject = (DynamicObject) this.getModel().getValue("epinfo");

            if (orgObject == null || epInfoObject == null || StringUtils.isBlank(taxNo)){

                throw new KDBizException(ResManager.loadKDString("组织、企业对象或税号不能为空！", "BdmStaticQrCodeSettingFormPlugin_1", "imc-bdm-formplugin"));

            }

            //扩展字段不能存在重复的字段
            Set<String> fieldKeySet = new HashSet<>(8);

            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("static_qrcode_set_entry");

            if (dynamicObjectCollection != null){

                for (DynamicObject itemObject : dynamicObjectCollection) {

                    String fieldKey = itemObject.getString("fieldkey");

                    if (fieldKeySet.contains(fieldKey)){

                        String errorMsg = String.format(ResManager.loadKDString("不能够出现重复的字段键:[%s]", "BdmStaticQrCodeSettingFormPlugin_8", "imc-bdm-formplugin"), fieldKey);

                        throw new KDBizException(errorMsg);

                    }

                    fieldKeySet.add(fieldKey);

                }

            }

            //双向判断,使用组织ID和税号进行相应的判断,以下是根据税号进行相应的判断
            long pkId = this.getView().getModel().getDataEntity().getLong("id");

            Long orgId = orgObject.getLong("id");

            QFilter qFilter = new QFilter("org.id", "=", orgId).and("taxno", "=", taxNo);

            DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle("bdm_static_qrcode_setting", qFilter.toArray());

            if (staticQrCodeObject != null){

                Long id = staticQrCodeObject.getLong("id");

                // Long id is unboxed here, so the ids are compared by value, not by reference.
                if (id != pkId){

                    throw new KDBizException(ResManager.loadKDString("当前组织税号对应的静态二维码配置数据已经存在！", "BdmStaticQrCodeSettingFormPlugin_2", "imc-bdm-formplugin"));

                }

                // Both paths that pass the checks set qrcodestatus to "0", so every accepted save
                // resets it.
                this.getModel().setValue("qrcodestatus", "0");

                return;

            }

            this.getModel().setValue("qrcodestatus", "0");

        }

    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        // Restores input visibility for loaded records; propertyChanged covers only later changes.
        // Unlike propertyChanged, this does not reset the input values.
        Boolean phoneVisible = (Boolean) this.getModel().getValue("phone_visable");

        if (phoneVisible){

            this.getView().setVisible(Boolean.TRUE, "phone_input");

        }else {

            this.getView().setVisible(Boolean.FALSE, "phone_input");

        }

        Boolean emailVisible = (Boolean) this.getModel().getValue("email_visable");

        if (emailVisible){

            this.getView().setVisible(Boolean.TRUE, "email_input");

        }else {

            this.getView().setVisible(Boolean.FALSE, "email_input");

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        if ("selectFieldCallBack".equals(actionId)){

            // The list of maps built by the selection dialog's OK handler.
            List<HashMap<String, Object>> returnList = (List<HashMap<String, Object>>) closedCallBackEvent.getReturnData();

            LOG.info("弹框返回的内容:{}", returnList);

            // A cancelled or empty selection changes nothing, so rows with blank keys are also
            // kept.
            if (returnList == null || returnList.isEmpty()){

                return;

            }

            //之前扩展的字段,没有填写字段键的,进行删除
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("static_qrcode_set_entry");

            if (dynamicObjectCollection != null) {

                //倒序遍历,删除行后不影响未遍历行的下标
                for (int i = dynamicObjectCollection.size() - 1; i >= 0; i--) {

                    DynamicObject dynamicObject = dynamicObjectCollection.get(i);

                    //如果没有填写信息的字段
                    String fieldKey = dynamicObject.getString("fieldkey");

                    if (StringUtils.isBlank(fieldKey)){

                        this.getView().getModel().deleteEntryRow("static_qrcode_set_entry", i);

                    }

                }

            }

            //添加行数据,并设置行的相关信息
            this.getModel().beginInit();

            for (int i = 0; i < returnList.size(); i++) {

                HashMap<String, Object> returnMap = returnList.get(i);

                initStaticQrCodeFieldEntryMethod(returnMap);

            }

            this.getModel().endInit();

            this.getView().updateView("static_qrcode_set_entry");

            // Locking runs after the refresh and covers every row, older ones too; name, required
            // flag, help text and bizcontrol stay editable.
            setFieldEnableMethod();

        }

    }

    /**
     * 设置字段属性
     */
    private void setFieldEnableMethod(){

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("static_qrcode_set_entry");

        if (dynamicObjectCollection != null){

            for (int row = 0; row < dynamicObjectCollection.size(); row++) {

                //设置键字段不能编辑
                this.getView().setEnable(Boolean.FALSE, row, new String[]{"fieldkey"});

                this.getView().setEnable(Boolean.FALSE, row, new String[]{"fieldtype"});

                this.getView().setEnable(Boolean.FALSE, row, new String[]{"fieldvalue"});

            }

        }

    }

    /**
     * 初始化静态二维码字段
     * @param returnMap 相应的返回的字段属性集合
     */
    private void initStaticQrCodeFieldEntryMethod(HashMap<String, Object> returnMap){

        // Copies the seven values by the camelCase keys the dialog produced; for checkbox or radio
        // fields, fieldvalue already holds the JSON array string.
        int row = this.getView().getModel().createNewEntryRow("static_qrcode_set_entry");

        this.getModel().setValue("fieldname", returnMap.get("fieldName"), row);

        this.getModel().setValue("fieldkey", returnMap.get("fieldKey"), row);

        this.getModel().setValue("fieldrequired", returnMap.get("required"), row);

        Object fieldType = returnMap.get("fieldType");

        this.getModel().setValue("fieldtype", fieldType, row);

        this.getModel().setValue("helptext", returnMap.get("helpText"), row);

        this.getModel().setValue("bizcontrol", returnMap.get("bizControl"), row);

        Object fieldValue = returnMap.get("fieldValue");

        this.getModel().setValue("fieldvalue", fieldValue,row);

    }

    /**
     * 初始化,静态二维码标识
     */
    private void initStaticQrCodeNumberMethod(){

        //编号
        this.getView().getModel().setValue("number", System.currentTimeMillis());

        this.getView().setEnable(Boolean.FALSE, "number");

        // Only phone_input is hidden at creation; email_input is left to afterBindData.
        this.getView().setVisible(Boolean.FALSE, "phone_input");

    }

}
