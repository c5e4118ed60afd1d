/*
 * Manages the grid of e-invoice accounts for one tax number. When data is bound it calls the
 * login-check service for each enabled row, fills in the login and authorization status columns,
 * and hides row operations that no longer apply. Toolbar items either enable or disable the
 * selected rows by saving the stored record, or check the default-account rules before saving.
 * Successful "login" or "auth" operations check the first selected row and may open the
 * bdm_tax_login dialog. The dialog's close callback updates whichever row is selected when it
 * closes, so the grid selection links the two steps.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * @description: 全电发票账号插件类
 */
public class EInvoiceAccountPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        // Statuses are not stored values here: they are fetched from the remote service again each
        // time the form binds data.
        refreshLoginAndAuthStatus();
    }

    /**
     * Only rows with isenable "1" and an accounttype other than "4" are checked; every other row
     * has both its login and auth operations hidden. If a call fails, the row keeps whatever
     * status values it already had. Accounttype "2" means receive-only, so it never requests an
     * authorization check.
     */
    private void refreshLoginAndAuthStatus() {
        IDataModel model = getModel();
        DynamicObjectCollection items = model.getEntryEntity("entryentity");
        String taxNo = (String) model.getValue("taxno");
        // A single request object is reused for every row, and only account and checkAuth change
        // from one row to the next.
        AllEleLoginRequestDTO loginRequest = new AllEleLoginRequestDTO();
        loginRequest.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        // If the entry collection is null, the method returns before changing any row or resetting
        // the changed flag.
        if (null == items) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if ("1".equals(item.getString("isenable"))&&!"4".equals(item.getString("accounttype"))){
                boolean isOnlyReceive = "2".equals(item.getString("accounttype"));
                String account = item.getString("account");
                loginRequest.setAccount(account);
                if (isOnlyReceive) {
                    loginRequest.setCheckAuth(Boolean.FALSE);
                } else {
                    loginRequest.setCheckAuth(Boolean.TRUE);
                }
                AllEleResponseDTO<AllEleLoginResponseDTO> response = AllEleServiceHelper.eleLogin(taxNo, loginRequest);
                if (response.getSuccess()) {
                    AllEleLoginResponseDTO data = response.getData();
                    // authstatus becomes "0" when the service reports that authorization is still
                    // needed, and "1" otherwise.
                    if (data.getNeedAuth()) {
                        model.setValue("authstatus", "0", i);
                    } else {
                        model.setValue("authstatus", "1", i);
                    }
                    // A missing or -1 etax account type means the row is not logged in, and this
                    // overrides the auth value set just above. For example, needAuth false with
                    // type -1 ends as loginstatus "0" and authstatus blank.
                    if (data.getEtaxAccountType() == null || data.getEtaxAccountType() == -1) {
                        model.setValue("loginstatus", "0", i);
                        model.setValue("authstatus", "", i);
                    } else {
                        hideOperates(i, "login");
                        model.setValue("loginstatus", "1", i);
                    }
                }
                // This default runs whether or not the login call succeeded, so page login is
                // shown for every checked row that has no login type.
                if (StringUtils.isBlank(item.getString("logintype"))){
                    model.setValue("logintype", AllEleLonType.PAGE_LOGIN, i);
                }
                // This runs after the response is handled, so receive-only rows always end with a
                // blank authstatus and a hidden auth operation.
                if (isOnlyReceive) {
                    hideOperates(i, "auth");
                    model.setValue("authstatus", "", i);
                }
            } else {
                hideOperates(i, "login", "auth");
            }
        }
        // Clears the changed flag so these status writes are not treated as user edits that need
        // saving.
        getModel().setDataChanged(false);
    }

    /**
     * Hides the named operation items in the row's operation column; the ids are copied into a
     * mutable list for the grid call.
     */
    private void hideOperates(int index, String... operates) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        List<String> opeIds = new ArrayList<>(Arrays.asList(operates));
        entryGrid.hideOperateItems("operationcolumnap", index, opeIds);
    }

    @Override
    public void registerListener(EventObject e) {
        //添加按钮事件
        this.addItemClickListeners("advcontoolbarap", "tbmain");
    }

    /**
     * The "save" toolbar item does not save directly: setDefault validates the rows first and then
     * invokes the save operation itself.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "enabled":setEnable(Boolean.TRUE);break;
            case "disabled":setEnable(Boolean.FALSE);break;
            case "save":setDefault();break;
            default:break;
        }
    }
    /**
     * Each row with isdefault "1" must be enabled. At most one default row may cover output
     * (issuing) business, and at most one may cover input (receiving) business. A row covering
     * both counts toward both limits. For example, two default rows that both cover issuing give
     * issueDefaultNum 2 and the method throws. Any exception stops the method before the remote
     * default calls or the save.
     */
    private void setDefault() {
        DynamicObjectCollection items = getModel().getEntryEntity("entryentity");
        int issueDefaultNum = 0;
        int inputDefaultNum = 0;
        for (DynamicObject item : items) {
            String defaultBusiness = item.getString("defaultbusiness");
            if ("1".equals(item.get("isdefault"))) {
                /** 如果默认，则需要启用 */
                String isEnable = item.getString("isenable");
                if (!"1".equals(isEnable)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("默认账号:%s必须启用", "EInvoiceAccountPlugin_3", "imc-bdm-formplugin", new Object[0]), item.getString("account")));
                }

                if (AllEleAuthHelper.isOutputBusiness(defaultBusiness)) {
                    issueDefaultNum++;
                }
                if (AllEleAuthHelper.isInputBusiness(defaultBusiness)) {
                    inputDefaultNum++;
                }
            }
        }
        // An empty entry leaves both counters at zero and skips this check.
        if (items.size() > 0) {
            if (issueDefaultNum > 1) {
                throw new KDBizException(ResManager.loadKDString("默认业务包含开票管理的默认账号只能有1个", "EInvoiceAccountPlugin_4", "imc-bdm-formplugin", new Object[0]));
            }
            if (inputDefaultNum > 1) {
                throw new KDBizException(ResManager.loadKDString("默认业务包含收票管理的默认账号只能有1个", "EInvoiceAccountPlugin_5", "imc-bdm-formplugin", new Object[0]));
            }
        }

        DynamicObject entity = getModel().getDataEntity();
        for (DynamicObject item : items) {
            // Default rows with a blank defaultbusiness or accounttype pass validation but are not
            // sent to the remote default setting.
            if ("1".equals(item.get("isdefault")) && StringUtils.isNotBlank(item.getString("defaultbusiness")) && StringUtils.isNotBlank(item.getString("accounttype"))) {
                String defaultBusiness = item.getString("defaultbusiness");
                String account = item.getString("account");
                TenantAuthDTO tenantInfo = new TenantAuthDTO();
                String companyOuNo = entity.getString("companyouno");
                tenantInfo.setClientId(entity.getString("clientid"));
                tenantInfo.setClientSecret(entity.getString("clientsecret"));
                tenantInfo.setEncKey(entity.getString("encryptkey"));
                tenantInfo.setTenantNo(entity.getString("tenantno"));
                AllEleAuthHelper.setDefault(tenantInfo, account, companyOuNo, defaultBusiness);
            }
        }
        // Refresh follows save so the grid reloads, and afterBindData then recomputes the
        // statuses.
        this.getView().invokeOperation("save");
        this.getView().invokeOperation("refresh");
    }

    /**
     * Works on a fresh copy of the stored record, loaded by primary key with all of its
     * properties, rather than on the form model. Unsaved edits on the form are therefore not part
     * of this save. The selected grid indices are used as positions in the stored entry
     * collection.
     */
    private void setEnable(Boolean enable) {
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject entity = getModel().getDataEntity();
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_einvoice_account", PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", true), new QFilter("id", "=", entity.getPkValue()).toArray());
        // If no stored record matches, for example a form that has never been saved, nothing is
        // saved, but the view is still refreshed.
        if (array.length > 0) {
            DynamicObjectCollection items = array[0].getDynamicObjectCollection("entryentity");
            for (int selectRow : selectRows) {
                String isDefault = items.get(selectRow).getString("isdefault");
                // If a selected default row would be disabled, the method throws before the save,
                // so no row in the selection changes.
                if ("1".equals(isDefault)&&!enable) {
                    throw new KDBizException(ResManager.loadKDString("默认账号不能被禁用", "EInvoiceAccountPlugin_6", "imc-bdm-formplugin", new Object[0]));
                }
                items.get(selectRow).set("isenable", enable?"1":"0");
            }
            SaveServiceHelper.save(new DynamicObject[]{array[0]});

        }
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Nothing happens unless the operation reported a result that succeeded.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        switch (operateKey) {
            case "login":
            case "auth":
                // Only the first selected row is used, so these operations need at least one row
                // selected.
                loginOrAuth(selectRows[0], operateKey);
                break;
            case "refreshstatus":
                refreshLoginAndAuthStatus();
            default:
                break;
        }

    }

    /**
     * checkAuth is sent as true only for "auth". operationType is "2" for receive-only accounts
     * and "1" otherwise. A plain login with auto login type, or with a valid etax account type, is
     * marked logged in without a dialog. For example, etaxAccountType 3 gives loginstatus "1",
     * while -1 under page login opens the dialog. An "auth" operation always goes to the dialog
     * after a successful check.
     */
    private void loginOrAuth(int selectRow, String operateKey) {
        IDataModel model = getModel();
        String taxNo = (String) model.getValue("taxno");
        AllEleLoginRequestDTO loginRequest = new AllEleLoginRequestDTO();
        loginRequest.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        boolean isAuth = "auth".equals(operateKey);
        if (isAuth) {
            loginRequest.setCheckAuth(Boolean.TRUE);
        } else {
            loginRequest.setCheckAuth(Boolean.FALSE);
        }
        String account = (String) model.getValue("account", selectRow);
        loginRequest.setOperationType("2".equals(model.getValue("accounttype", selectRow))?"2":"1");
        loginRequest.setAccount(account);
        AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo = AllEleServiceHelper.eleLogin(taxNo, loginRequest);
        if (!loginInfo.getSuccess()) {
            //获取loginInfo 的错误信息
            String description = loginInfo.getDescription();
            // Shows the service description if it has one, otherwise a generic login-failed
            // message.
            this.getView().showErrorNotification(org.apache.commons.lang.StringUtils.isBlank(description) ? ResManager.loadKDString("登录失败", "EInvoiceAccountPlugin_7", "imc-bdm-formplugin", new Object[0]) : description);
            return;
        }
        AllEleLoginResponseDTO data = loginInfo.getData();
        if (!isAuth && (AllEleLonType.AUTO_LOGIN.equals(data.getLoginType())
                || (data.getEtaxAccountType() != null && data.getEtaxAccountType() != -1))) {
            model.setValue("loginstatus", "1", selectRow);
            return;
        }

        // These are the parameters the bdm_tax_login dialog receives. The checkAuth flag comes
        // back in the dialog's result, where closedCallBack reads it.
        Map<String, Object> map = new HashMap<>(4);
        map.put("taxNo", taxNo);
        map.put("account", account);
        map.put("longLinkName", loginInfo.getData().getLongLinkName());
        map.put("loginWebUrls", loginInfo.getData().getLoginWebUrl());
        map.put("loginType", model.getValue("logintype", selectRow));
        map.put("checkAuth", isAuth ? "1" : "0");
        map.put("operationType", loginRequest.getOperationType());
        ViewUtil.openDialog(this, map, "bdm_tax_login", "bdm_tax_login");
    }


    /**
     * Acts only for the bdm_tax_login action when the dialog returned data; closing without a
     * result leaves the row unchanged. authstatus is set only when the dialog was opened for
     * authorization ("1").
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() != null) {
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) closedCallBackEvent.getReturnData();
                boolean checkAuth = "1".equals(response.getCustomParams().get("checkAuth"));
                EntryGrid grid = (EntryGrid) this.getControl("entryentity");
                int selectRow = grid.getSelectRows()[0];
                IDataModel model = this.getModel();
                model.setValue("loginstatus", "1", selectRow);
                if (checkAuth) {
                    model.setValue("authstatus", "1", selectRow);
                }
                hideOperates(selectRow, "login");
            }
        }
    }
}
