/*
 * Backs the form for editing one enterprise mailbox scheme (bdm_mail): sender account, server,
 * send option, mail template and the enterprises the scheme applies to. afterCreateNewData either
 * prepares a new scheme or loads an existing one read-only. itemClick routes toolbar buttons to
 * modify, connection test, preview, enterprise selection and save. Enterprise ids move through the
 * model field epinfos as a comma-separated string: they are filled from the stored items, replaced
 * by the list-selection callback, and rebuilt into items on save. Before saving, the code rejects
 * enterprises already bound to another scheme, and for custom mail it runs the connection test.
 */
package kd.imc.bdm.formplugin.custommail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.helper.FieldSelectHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 企业邮箱配置界面插件
 */
public class MailSettingPlugin extends AbstractFormPlugin {

    /**
     * Form key of the dialog that previews the mail title and body built by showTemplate.
     */
    private final static String MAIL_SHOW_MODAL = "bdm_mail_show";
    /**
     * Action id given to the preview dialog; closedCallBack does not match it, so closing the
     * preview changes nothing.
     */
    private final static String MAIL_SHOW_CALLBACK = "mailShowCallBack";
    /**
     * Controls toggled together by setEditable, including the field-choice and enterprise buttons,
     * so a read-only scheme cannot open those dialogs either.
     */
    private final static String[] MAIL_SETTING_FIELD = new String[]{"number", "name", "epinfos", "sendinvoiceoption", "username", "password", "port",
                                                                    "serveraddress", "ssl", "mailtempoption", "mailtitle",
                                                                    "multimailtitle", "mailbody", "multimailbody", "separator",
                                                                    "btn_field_set", "btn_epinfos", "choosefield", "attachementsend"};

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only three properties are handled; every other change falls to the default branch and is
        // ignored.
        String name = e.getProperty().getName();
        switch (name) {
            case "separator":
                // Rebuilds the displayed file name from the stored field keys in nowfilename,
                // joined with the new separator, so the preview follows the separator at once.
                String showSelect = FieldSelectHelper.getShowFileNameBySelected(this.getModel().getValue("nowfilename") + "", this.getModel().getValue("separator") + "");
                this.getModel().setValue("shownowfilename", showSelect);
                break;
            case "sendinvoiceoption":
                // Re-applies the rule that system mail forces the default template and locks the
                // template option.
                this.setTemplateReadOnly();
                break;
            case "mailtempoption":
                mailTempOptionChange();
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks from these five toolbars all arrive in itemClick, which dispatches
        // by item key.
        this.addItemClickListeners(new String[]{"mailtool", "customsettingtool", "mailtempsettingtool", "invoicefiletool", "basictool"});
        // The plain click on choosefield arrives in click, which opens the field configuration
        // dialog.
        addClickListeners("choosefield");
    }

    /**
     * 新增时设置默认编号、发票文件名、邮件正文和备注字段提示；
     * 打开已有方案时加载其配置并设为只读
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // An id custom parameter means an existing scheme is being opened; with no id the form is
        // set up for a new scheme.
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        if (id == null) {
            // The number is YXSZ plus a distributed counter from getID, e.g. counter 42 gives
            // YXSZ000042.
            this.getModel().setValue("number", String.format("YXSZ%s",this.getID() ));
            // A new scheme is editable from the start, so there is nothing to switch into edit
            // mode.
            this.getView().setVisible(Boolean.FALSE, "btn_modify");
            this.getModel().setValue("shownowfilename", ResManager.loadKDString("发票代码_发票号码", "MailSettingPlugin_0", "imc-bdm-formplugin", new Object[0]));
            // The stored file-name keys and the shown label must agree; the separator handler
            // later rebuilds the label from these keys.
            this.getModel().setValue("nowfilename", "invoicecode,invoiceno");
            QFilter filter = new QFilter("number", "=", "YXSZ000001");
            // The scheme numbered YXSZ000001 serves as the source of the default body; only its
            // single-invoice body is copied here, and if it is absent the editor stays empty.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_mail", "mailbody_tag", new QFilter[]{filter});
            if (dynamicObject != null) {
                RichTextEditor editor = (RichTextEditor)this.getView().getControl("mailbody");
                editor.setText(dynamicObject.getString("mailbody_tag"));
            }
            // Called after the defaults so the template option is locked or unlocked according to
            // the initial send option.
            this.setTemplateReadOnly();
            String tipMsg = ResManager.loadKDString("购方名称_价税合计_发票代码_发票号码_开票时间", "MailSettingPlugin_18", "imc-bdm-formplugin",
                    new Object[0]);
            Label labelap1 = (Label) getControl("labelap1");
            labelap1.setText(tipMsg);
            return;
        }
        // Setting the id in the model is what later makes saveCustomMail update this record
        // instead of creating a new one.
        this.getModel().setValue("id", id);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bdm_mail");
        ModelUtil.setModelValueFromDynamicObject(dynamicObject, this);
        // Must run after the model fill so epinfos is rebuilt from the entry rows and not left as
        // whatever the generic copy put there.
        setEpInfos(dynamicObject);
        RichTextEditor editor = (RichTextEditor)this.getView().getControl("mailbody");
        RichTextEditor multiEditor = (RichTextEditor)this.getView().getControl("multimailbody");

        String mailbody = dynamicObject.getString("mailbody_tag");
        String multiMailbody = dynamicObject.getString("multimailbody_tag");
        // Only a blank single-invoice body triggers the fallback, and then both bodies are taken
        // from the YXSZ000001 scheme, replacing any stored multi-invoice body.
        if (StringUtils.isBlank(mailbody)) {
            QFilter filter = new QFilter("number", "=", "YXSZ000001");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bdm_mail",
                    PropertieUtil
                            .getAllPropertiesSplitByComma("bdm_mail", true), new QFilter[]{filter});
            if (obj != null) {
                mailbody = obj.getString("mailbody_tag");
                multiMailbody = obj.getString("multimailbody_tag");
            }
        }
        editor.setText(mailbody);
        multiEditor.setText(multiMailbody);
        // The shown file name is derived from the stored keys and separator instead of being
        // stored itself.
        this.getModel()
                .setValue("shownowfilename",
                        FieldSelectHelper.getShowFileNameBySelected(dynamicObject.getString("nowfilename"), dynamicObject.getString("separator")));
        this.getView().setVisible(Boolean.FALSE, "btn_save");
        this.getView().setVisible(Boolean.TRUE, "btn_modify");
        String mailTempType = this.getModel().getValue("mailtempoption")+"";
        // Link-format options apply only to the default template, so this flag drives the
        // visibility of maillinkformat below.
        boolean defaultStyle = true;
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue().equals(mailTempType)){
            defaultStyle = false;
        }


        String template = dynamicObject.getString("mailtempoption");
        boolean custom = template.equals(MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue());
        String sendOption = dynamicObject.getString("sendinvoiceoption");
        boolean isMail = sendOption.equals(MailSettingConstant.SendInvoiceOption.CUSTOM_MAIL.getValue());
        String fields = dynamicObject.getString("multifields");

        // Used when the scheme stores no remark field keys, so the tip label and the field dialog
        // always start from a non-empty selection.
        String defaultFields = String.join(",", "buyername", "totalamount", "invoicecode", "invoiceno", "issuetime");
        if (StringUtils.isBlank(fields)){
            fields = defaultFields;
        }
        this.getModel().setValue("remarkselectkeys", fields);
        Label label =(Label) getControl("labelap1");
        String tip = getMultiFieldsTip(fields);
        label.setText(tip);
        this.getView().setVisible(defaultStyle, new String[]{"maillinkformat"});

        // An existing scheme opens read-only; the modify button unlocks it through
        // modifyCustomMail.
        this.setEditable(false);
    }

    private String getMultiFieldsTip(String fields){
        // Turns comma-separated field keys into display names joined by underscores, e.g.
        // buyername,totalamount gives the two mapped names with one underscore between; a key
        // missing from selectMap appends the text null.
        String[] array = fields.split(",");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i == 0){
                builder.append(MailSettingHelper.selectMap.get(array[i]));
            }else{
                builder.append("_").append(MailSettingHelper.selectMap.get(array[i]));
            }
        }
        return builder.toString();
    }

    private void setEpInfos(DynamicObject dynamicObject) {
        // Collects the primary key of each entry's enterprise into epinfos; entries without an
        // enterprise are skipped.
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        StringBuilder epBuilder = new StringBuilder();
        for(DynamicObject item : items){
            DynamicObject epInfo = item.getDynamicObject("epinfo");
            if (null == epInfo){
                continue;
            }
            // Leaves a trailing comma, e.g. ids 11 and 12 give 11,12, which is harmless because
            // String.split drops trailing empty strings when the list is parsed later.
            epBuilder.append(epInfo.getPkValue()).append(',');
        }
        this.getModel().setValue("epinfos", epBuilder.toString());
    }

    private void setTemplateReadOnly() {

        Object value = this.getModel().getValue("sendinvoiceoption");
        // System mail cannot use a custom template, so the option is reset to the default style
        // and disabled; any other send option re-enables it.
        if (value.equals(MailSettingConstant.SendInvoiceOption.SYSTEM_MAIL.getValue())) {

            this.getModel().setValue("mailtempoption", MailSettingConstant.MailTempOption.DEFAULT_STYLE.getValue());
            this.getView().setEnable(Boolean.FALSE, new String[] {"mailtempoption"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"mailtempoption"});
        }
    }

    /**
     * 设置是否还可以编辑
     * 默认方案的编号和名称不能编辑
     */
    private void setEditable(boolean enable) {

        // Applies the flag to all scheme fields plus the link-format and modern-auth controls.
        this.getView().setEnable(enable, MAIL_SETTING_FIELD);
        this.getView().setEnable(enable, new String[] {"maillinkformat","modernauth"});
        // The YXSZ000001 scheme keeps number and name locked even in edit mode, so
        // setEditable(true) never unlocks them there.
        if (this.getModel().getValue("number").equals("YXSZ000001")) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"number", "name"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "btn_save": {
                // The page cache marker set by btn_modify tells an edit of an existing scheme from
                // the first save of a new one, so the matching edit or new permission item is
                // checked.
                if (StringUtils.isNotBlank(this.getPageCache().get("btn_modify"))){
                    PermissionHelper.checkPermission("bdm", "bdm_mail", ImcPermItemEnum.ITEM_EDIT);
                }else{
                    PermissionHelper.checkPermission("bdm", "bdm_mail", ImcPermItemEnum.ITEM_NEW);
                }
                // The dialog returns save to its parent and closes only when every validation and
                // the save itself succeed; on failure the form stays open with its tip shown.
                if (this.saveCustomMail()) {
                    this.getView().returnDataToParent("save");
                    this.getView().close();
                }
                break ;
            }
            case "btn_modify": {
                PermissionHelper.checkPermission("bdm", "bdm_mail", ImcPermItemEnum.ITEM_EDIT);
                // Remembered in the page cache so the later btn_save checks edit permission
                // instead of new permission.
                this.getPageCache().put("btn_modify", "btn_modify");
                this.modifyCustomMail();
                break;
            }
            case "btn_reload":
                // Runs the form's refresh operation and then always reports success for two
                // seconds.
                this.getView().invokeOperation("refresh");
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("刷新成功", "MailSettingPlugin_1", "imc-bdm-formplugin", new Object[0]),
                                2000);
                break;
            case "btn_testing":
                testing();
                break;
            case "btn_show":
                this.showTemplate();
                break;
            case "btn_epinfos":
                this.selectEpinfo();
                break;
            default:
                break ;
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Only the choosefield control is handled here; other clickable controls fall through the
        // switch with no effect.
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "choosefield":
                openFieldConfigPage();
                break;
        }
    }

    /**
     * 打开字段配置界面
     */
    private void openFieldConfigPage() {
        // The dialog receives the invoice form key, the current remark field selection and an
        // empty config id; its result comes back to closedCallBack under the action id
        // bdm_customs_field_config.
        Map<String, Object> customParam = new HashMap<String, Object>();
        customParam.put("formkey", "sim_vatinvoice");
        customParam.put("selectFields",this.getModel().getValue("remarkselectkeys"));
        customParam.put("configId","");
        String tipMsg = ResManager.loadKDString("报关单备注字段选择", "MailSettingPlugin_19", "imc-bdm-formplugin",
                new Object[0]);
        ViewUtil.openDialog(this, tipMsg, customParam, "bdm_customs_field_config", "bdm_customs_field_config");
    }

    private void selectEpinfo() {
        // Current selection, parsed to ids so the list page opens with these rows already
        // selected.
        String epinfos = this.getModel().getValue("epinfos") + "";
        Long[] epPks = new Long[0];
        if (StringUtils.isNotBlank(epinfos)) {
            epPks = Arrays.stream(epinfos.split(",")).map(Long::parseLong).toArray(Long[]::new);
        }
        QFilter qFilter = null;
        QFilter enableFilter = null;
        HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
        // Users without permission on all organisations see only their permitted enterprises, and
        // preselected ids outside that set are dropped.
        if (!userHasPermEpInfo.hasAllOrgPerm()) {
            List<Long> epInfos = userHasPermEpInfo.getHasPermOrgs();
            qFilter = new QFilter("id","in",epInfos);
            epPks = Arrays.stream(epPks).filter(epInfos::contains).toArray(Long[]::new);
            enableFilter = new QFilter("items.epinfo","in",epInfos);
        }
        Long mailId = (Long) this.getModel().getValue("id");
        if (null != mailId && mailId != 0L) {
            // Adds an id != current scheme condition, so enterprises already in this scheme are
            // not treated as taken.
            enableFilter = null == enableFilter ? new QFilter("id", "!=", mailId) : enableFilter.and("id", "!=", mailId);
        }
        DynamicObjectCollection enableMailColl = QueryServiceHelper
                .query("bdm_mail", "id, items, items.epinfo",
                        null == enableFilter ? new QFilter[0] : enableFilter.toArray());
        // Enterprises bound to any other scheme, within the same permission scope, are excluded
        // from the list so one enterprise cannot be given two schemes.
        Long[] existArray = getExistArray(enableMailColl);
        if (null != qFilter) {
            qFilter.and("id", "not in", existArray);
        }else {
            qFilter = new QFilter("id", "not in", existArray);
        }
        // The selection returns to closedCallBack under the action id showallocatedenterprise.
        ViewUtil.openListPage(this, qFilter, "bdm_allocated_enterprise", "showallocatedenterprise", true, true, epPks,null,null);
    }

    private Long[] getExistArray(DynamicObjectCollection enableMailColl) {
        Set<Long> enableIdSet = new HashSet<>();
        if (enableMailColl.isEmpty()) {
            return new Long[0];
        }
        // Rows whose enterprise id is null are skipped; the set removes duplicates when several
        // schemes or rows name the same enterprise.
        enableMailColl.forEach(enableMail -> {
            Long epId = enableMail.getLong("items.epinfo");
            if (null == epId) {
                return;
            }
            enableIdSet.add(epId);
        });
        return enableIdSet.toArray(new Long[0]);
    }

    private void modifyCustomMail() {
        // An enabled scheme must stay unchanged, so editing is refused with a tip and the form
        // stays read-only.
        Object value = this.getModel().getValue("status");
        if (MailSettingConstant.Status.ENABLE.getValue().equals(value)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("该方案为启用状态，无法进行编辑。", "MailSettingPlugin_2", "imc-bdm-formplugin", new Object[0]),
                            2000);
        } else {
            // setEditable(true) also enables mailtempoption, so setTemplateReadOnly must follow to
            // lock it again under system mail.
            this.setEditable(true);
            this.setTemplateReadOnly();
            this.getView().setVisible(Boolean.TRUE, "btn_save");
            this.getView().setVisible(Boolean.FALSE, "btn_modify");
        }
    }

    /**
     * Returns true only when the server accepts the login or modern authentication is on; every
     * failure shows its own tip, so callers just stop on false.
     */
    private boolean testing() {
        IDataModel model = this.getModel();
        // 是否为现代验证
        boolean modernAuth = (Boolean)model.getValue("modernauth");
        // Under modern authentication no server call is made; success is reported at once.
        if (modernAuth){
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("邮箱服务器连接成功", "MailSettingPlugin_8", "imc-bdm-formplugin",
                            new Object[0]), 2000);
            return true;
        }
        String userName = model.getValue("username") + "";
        if (StringUtils.isBlank(userName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"用户账号\"。", "MailSettingPlugin_3", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        String password = model.getValue("password") + "";
        if (StringUtils.isBlank(password)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"密码\"。", "MailSettingPlugin_4", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        String serverAddress = model.getValue("serveraddress") + "";
        if (StringUtils.isBlank(serverAddress)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"服务器地址\"。", "MailSettingPlugin_5", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }

        try {
            // UTF-8 byte count equals char count only when every character is ASCII, e.g. one CJK
            // character is three bytes against one char, so any non-ASCII address is rejected.
            if (serverAddress.getBytes(StandardCharsets.UTF_8).length != serverAddress.length()) {
                this.getView().showTipNotification(ResManager.loadKDString("服务器地址不能包含文字。", "MailSettingPlugin_6", "imc-bdm-formplugin", new Object[0]),
                        2000);
                return false;
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("服务器地址不能包含文字。", "MailSettingPlugin_6", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        // Port and SSL are unboxed straight from the model, so these casts expect both fields to
        // hold values.
        int port = (int)model.getValue("port");
        boolean ssl = (boolean)model.getValue("ssl");

        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在连接邮箱服务器", "MailSettingPlugin_7", "imc-bdm-formplugin", new Object[0])));

        // A blank result means the login worked; any text is the error to show, and the loading
        // mask is hidden on both paths.
        String errorMsg = MailSettingHelper.testMailServer(userName, password, serverAddress, port, ssl);
        if(StringUtils.isNotBlank(errorMsg)){
            this.getView().hideLoading();
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        this.getView().hideLoading();
        this.getView().showSuccessNotification(ResManager.loadKDString("邮箱服务器连接成功", "MailSettingPlugin_8", "imc-bdm-formplugin", new Object[0]),
                2000);
        return true;
    }

    /**
     * Validation runs in a fixed order and stops at the first failure with a tip; nothing is
     * written unless every check passes.
     */
    private boolean saveCustomMail() {
        IDataModel model = this.getModel();

        String number = model.getValue("number") + "";
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"编号\"。", "MailSettingPlugin_9", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        // Same ASCII-only test as the server address: any multi-byte character makes the byte and
        // char counts differ.
        if (number.getBytes(StandardCharsets.UTF_8).length != number.length()) {
            this.getView().showTipNotification(ResManager.loadKDString("编号不能包含文字。", "MailSettingPlugin_10", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        String name = model.getValue("name") + "";
        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"方案名称\"。", "MailSettingPlugin_11", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        // The limit counts GBK bytes, so a name of 25 Chinese characters at two bytes each is
        // already 50 and allowed, while 26 is rejected.
        if (GBKUtils.getGBKLength(name) > 50) {
            this.getView().showTipNotification(ResManager.loadKDString("方案名称不能大于50个字节。", "MailSettingPlugin_12", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        String nowfilename = model.getValue("nowfilename") + "";
        if (StringUtils.isBlank(nowfilename)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求选择\"发票文件名\"。", "MailSettingPlugin_13", "imc-bdm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        // 是否为现代验证
        boolean modernAuth = (Boolean)model.getValue("modernauth");
        Long mailId = (Long) this.getModel().getValue("id");
        String epinfos = model.getValue("epinfos") + "";
        // Enterprises in the selection that another scheme already holds; any hit blocks the save.
        Long[] enablePkIds = queryEnableEps(epinfos, mailId);
        if (enablePkIds.length > 0) {
            DynamicObject[] epInfoArray = BusinessDataServiceHelper
                    .load("bdm_enterprise_baseinfo", String.join(",", "id", "number", "name"),
                            new QFilter("id", "in", enablePkIds).toArray());
            if (epInfoArray.length > 0) {
                StringBuilder tipMessage = new StringBuilder(
                        String.format(ResManager.loadKDString("配置失败%s", "MailSettingPlugin_17", "imc-bdm-formplugin",
                                new Object[0]), '\n'));
                for (DynamicObject epInfo : epInfoArray) {
                    tipMessage.append('【').append(epInfo.getString("name")).append('+')
                            .append(epInfo.getString("number")).append("】")
                            .append('\n');
                }
                tipMessage.append(ResManager
                        .loadKDString("已存在邮箱配置，不可重复设置", "MailSettingPlugin_15", "imc-bdm-formplugin", new Object[0]));
                this.getView().showTipNotification(tipMessage.toString(), 2000);
                return false;
            }
        }

        String mailType =  model.getValue("sendinvoiceoption")+"";
        // Only custom mail without modern authentication needs a live connection test before
        // saving; testing shows its own failure tip.
        if (MailSettingConstant.SendInvoiceOption.CUSTOM_MAIL.getValue().equals(mailType) &&
                !modernAuth && !this.testing()) {
            return false;
        }

        String mailTempType =  model.getValue("mailtempoption")+"";
        RichTextEditor editor = null;
        RichTextEditor multiEditor = null;
        // Editor bodies are read only for the custom template; with the default style the stored
        // body tags are not touched by this save.
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue().equals(mailTempType)) {
             editor = (RichTextEditor) this.getView().getControl("mailbody");
             multiEditor = (RichTextEditor) this.getView().getControl("multimailbody");
        }

        String id = model.getValue("id") + "";
        DynamicObject dynamicObject;
        // A blank or zero id means a new scheme; only new schemes are checked for a duplicate
        // number, since the number of an existing scheme is reused as loaded.
        if (StringUtils.isBlank(id) || "0".equals(id)) {

            QFilter filter = new QFilter("number", "=", number);
            if (QueryServiceHelper.exists("bdm_mail", new QFilter[] {filter})) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("编号已存在。", "MailSettingPlugin_16", "imc-bdm-formplugin", new Object[0]),
                                2000);
                return false;
            }

            dynamicObject = ModelUtil.getModelValue2DynamicObject("bdm_mail", this);
            dynamicObject.set("createdate", new Date());
            dynamicObject.set("creater", RequestContext.get().getUserId());
            // New schemes always start disabled, which keeps them editable through btn_modify.
            dynamicObject.set("status", MailSettingConstant.Status.DISABLE.getValue());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bdm_mail");
            ModelUtil.getModelValue2DynamicObject(dynamicObject, this);
        }
        dynamicObject.set("multifields",getModel().getValue("remarkselectkeys"));
        // Clears epinfos on the stored object; the selection is kept in the items entries rebuilt
        // by saveEpInfos.
        dynamicObject.set("epinfos",null);
        this.saveEpInfos(dynamicObject);
        if (null != editor) {
            dynamicObject.set("mailbody_tag", editor.getText());
            dynamicObject.set("multimailbody_tag", multiEditor.getText());
        }
        ImcSaveServiceHelper.save(dynamicObject);

        // The parent is told to refresh here; itemClick then returns save and closes after this
        // method returns true.
        this.getView().returnDataToParent("refresh");
        return true;
    }

    /**
     * 查询指定企业邮箱配置
     *
     * @param epinfos 主体
     * @return 已配置的企业
     */
    private Long[] queryEnableEps(String epinfos, Long mailId) {
        // Empty input returns no conflicts; otherwise each id is parsed, so a non-numeric part
        // throws NumberFormatException.
        if (StringUtils.isEmpty(epinfos)) {
            return new Long[0];
        }
        Long[] epPks = Arrays.stream(epinfos.split(",")).map(Long::parseLong).toArray(Long[]::new);
        QFilter enableFilter = new QFilter("items.epinfo", "in", epPks);
        if (null != mailId && mailId != 0L) {
            // Adds an id != current scheme condition so the scheme being edited does not conflict
            // with its own enterprises.
            enableFilter.and("id","!=",mailId);
        }
        DynamicObjectCollection enableMailColl = QueryServiceHelper
                .query("bdm_mail", "id, items, items.epinfo", enableFilter.toArray());
        Set<Long> enableEpPks = new HashSet<>();
        if (enableMailColl.isEmpty()) {
            return new Long[0];
        }
        // The set removes repeats, so an enterprise found in several rows is reported once.
        enableMailColl.forEach(enableMail -> enableEpPks.add(enableMail.getLong("items.epinfo")));
        return enableEpPks.toArray(new Long[0]);
    }

    private void saveEpInfos(DynamicObject mailSetting) {
        // Entries are modified in place on the loaded or newly built scheme, and the caller saves
        // it afterwards.
        DynamicObjectCollection collection = mailSetting.getDynamicObjectCollection("items");
        HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
        // A user limited to some organisations removes only entries of enterprises they may see,
        // and entries for enterprises outside their permission survive; a user with all
        // organisations clears the whole entry list.
        if (!userHasPermEpInfo.hasAllOrgPerm()){
            List<Long> epInfos = userHasPermEpInfo.getHasPermOrgs();
            collection.removeIf(epItem -> epInfos.contains(DynamicObjectUtil.getDynamicObjectLongValue(epItem.get("epinfo"))));
        }else {
            collection.clear();
        }
        String epInfos = (String) this.getModel().getValue("epinfos");
        if (StringUtils.isBlank(epInfos)) {
            return;
        }
        String[] epPkArray = epInfos.split(",");
        int seq = 0;
        for (String pk : epPkArray) {
            // Skips ids already present in the kept entries, e.g. kept entry 5 and selection 5,9
            // adds only 9, so no enterprise is listed twice.
            if (collection.stream().anyMatch(epItem -> pk.equals(String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(epItem.get("epinfo")))))) {
                continue;
            }
            DynamicObject item = collection.addNew();
            item.set("epinfo", Long.parseLong(pk));
            // New entries are numbered from 0 in selection order; kept entries keep their existing
            // seq.
            item.set("seq", seq++);
        }
    }

    private void showTemplate() {
        Map<String, Object> map = new HashMap<>(2);

        RichTextEditor editor = (RichTextEditor)this.getView().getControl("mailbody");
        // Title placeholders are replaced before preview; the body is added only for the custom
        // template, so the default style previews just the title.
        map.put("mailtitle",
                MailSettingHelper.replacePlaceholder(String.valueOf(this.getModel().getValue("mailtitle"))));

        String mailTempType =  this.getModel().getValue("mailtempoption")+"";
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue().equals(mailTempType)){
            map.put("mailbody", MailSettingHelper.getShowTemplate(editor.getText()));
        }

        ViewUtil.openDialog(this, map, MAIL_SHOW_MODAL, MAIL_SHOW_CALLBACK);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Rebuilds epinfos from the chosen rows' primary keys; an empty or cancelled selection
        // leaves the previous value untouched.
        if ("showallocatedenterprise".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
            if (null != selectedRows && !selectedRows.isEmpty()) {
                StringBuilder pkBuilder = new StringBuilder();
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    pkBuilder.append(listSelectedRow.getPrimaryKeyValue()).append(',');
                }
                // Drops the final comma, e.g. rows 11 and 12 give 11,12.
                pkBuilder.delete(pkBuilder.length() - 1, pkBuilder.length());
                this.getModel().setValue("epinfos", pkBuilder);
            }
        }

        // The field dialog returns comma-separated keys; the value is stored even when blank, but
        // the tip label is refreshed only for a non-blank result.
        if ("bdm_customs_field_config".equals(actionId) && null != event.getReturnData()) {
            String returnData = (String) event.getReturnData();
            this.getModel().setValue("remarkselectkeys", returnData);
            if (StringUtils.isNotBlank(returnData)){
                Label label = (Label) getControl("labelap1");
                String tip = getMultiFieldsTip(returnData);
                label.setText(tip);
            }
        }
    }

    private String getID() {
        // The counter lives in a shared distributed cache, so each call yields a new value across
        // sessions; inc returns the value after incrementing.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        long id = cache.inc("customMailID");
        String number = id + "";
        // Values of up to six digits are zero-padded to six, e.g. 7 gives 000007, while longer
        // values such as 1234567 are kept as they are.
        if (number.length() <= 6){
            number = String.format("%06d",id);
        }
        return number;
    }

    private void mailTempOptionChange(){
        Object mailtempoption = this.getModel().getValue("mailtempoption");
        // Link-format options belong to the default template only, so they are hidden under the
        // custom style and shown otherwise.
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue().equals(mailtempoption)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"maillinkformat"});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"maillinkformat"});
        }
    }
}
