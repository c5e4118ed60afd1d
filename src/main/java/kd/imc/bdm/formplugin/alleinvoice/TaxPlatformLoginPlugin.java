/*
 * Shows a tax-platform login page in an embedded frame and polls until a background login attempt
 * stores its result, then returns that result to the parent view. beforeBindData rewrites the
 * incoming login URL's query with a login type and loads it into the frame. getLoginType derives
 * that type from the enabled account entries when none is passed. afterBindData schedules a
 * five-minute auto-close and the first loginCheck. clientCallBack and login share state through a
 * cache entry keyed by the page id: blank means start a login, "wait" means one is running, and
 * anything else is the serialized login response.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;

public class TaxPlatformLoginPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(TaxPlatformLoginPlugin.class);

    /**
     * 默认登录类型规则：
     * 如果传入账号，则使用账号对应的登录方式；
     * 如果未传入账号，则使用默认的出项/进项账号对应的登录方式
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String loginWebUrls = (String) formShowParameter.getCustomParam("loginWebUrls");
        try {
            // With no '?' the index becomes 0, so the prefix is empty and the whole string is
            // parsed as the query. On any parse error (an entry without '=', a repeated key), the
            // catch leaves loginWebUrls unchanged, so the original URL is still loaded.
            int index = loginWebUrls.indexOf('?') + 1;
            StringBuilder loginUrlSb = new StringBuilder(loginWebUrls.substring(0, index));
            // Copied into a HashMap so entries can be overwritten below; the rejoined query
            // therefore does not keep the original parameter order.
            Map<String, String> splitMap = new HashMap<>(Splitter.on('&').withKeyValueSeparator('=').split(loginWebUrls.substring(index)));
            String loginType = (String) formShowParameter.getCustomParam("loginType");
            if (StringUtils.isBlank(loginType)) {
                loginType = getLoginType(formShowParameter);
            }
            // An auto-login type sends an empty loginType value; every other type, including an
            // empty one from getLoginType, sends "1".
            splitMap.put("loginType", AllEleLonType.AUTO_LOGIN.equals(loginType) ? "" : "1");
            splitMap.put("showSuccess", "false");
            loginUrlSb.append(Joiner.on('&').useForNull("").withKeyValueSeparator('=').join(splitMap));
            loginWebUrls = loginUrlSb.toString();
            if (logger.isInfoEnabled()) {
                logger.info(String.format("替换后的数电登录url为[%s]", loginWebUrls));
            }
        } catch (Exception ex){
            logger.error("解析数电登录url失败", ex);
        }
        IFrame iFrame = this.getControl("iframeap");
        iFrame.setSrc(loginWebUrls);
    }

    /**
     * Returns "" when the tax number has no account record, no entries, or no enabled entry
     * matching the criteria. If several entries match, the first in entry order wins.
     */
    private String getLoginType(FormShowParameter formShowParameter) {
        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        if (logger.isInfoEnabled()) {
            logger.info(String.format("开始获取logintype，税号为[%s]", taxNo));
        }
        QFilter qFilter = new QFilter("taxno", QCP.equals, taxNo);
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", true), qFilter.toArray());
        if (accountObj == null) {
            return "";
        }

        DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(items)) {
            return "";
        }

        // Only one of the two branches below consumes this stream, so it is used exactly once.
        Stream<DynamicObject> itemStream = items.stream().filter(item -> "1".equals(item.getString("isenable")));
        String account = (String) formShowParameter.getCustomParam("account");
        AtomicReference<String> loginType = new AtomicReference<>("");
        if (StringUtils.isNotBlank(account)) {
            if (logger.isInfoEnabled()) {
                logger.info(String.format("传入账号，获取账号的登录途径，税号为[%s]，账号为[%s]", taxNo, account));
            }
            itemStream.filter(item -> account.equals(item.getString("account")))
                    .findFirst().ifPresent(item -> loginType.set(item.getString("logintype")));
        } else {
            String operationType = (String) formShowParameter.getCustomParam("operationType");
            // Only "2" selects input accounts; null, blank or any other value falls back to output
            // accounts.
            boolean isOutput = !"2".equals(operationType);

            itemStream.filter(item -> "1".equals(item.getString("isdefault")))
                    .filter(item -> isOutput ? AllEleAuthHelper.isOutputAccount(item.getString("defaultbusiness"), item.getString("accounttype")) : AllEleAuthHelper.isInputAccount(item.getString("defaultbusiness"), item.getString("accounttype")))
                    .findFirst().ifPresent(item -> loginType.set(item.getString("logintype")));
            if (logger.isInfoEnabled()) {
                logger.info(String.format("未传入账号，获取默认登录途径，税号为[%s]，操作为[%s]", taxNo, operationType));
            }
        }

        return loginType.get();
    }

    @Override
    public void afterBindData(EventObject e) {
        // The delays are in milliseconds: 300000 closes the page after five minutes whatever the
        // login state, and 10000 runs the first loginCheck after ten seconds.
        this.getView().addClientCallBack("closeView", 5 * 60 * 1000);
        this.getView().addClientCallBack("loginCheck", 10 * 1000);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String taxNo = (String) this.getView().getFormShowParameter().getCustomParam("taxNo");
        switch (e.getName()) {
            case "closeView":
                this.getView().close();
                break;
            case "loginCheck":
                String loginResponse = CacheHelper.get(this.getView().getPageId());
                // Blank means no login is running or the last one failed, so a new attempt is
                // started; this makes failures retry until closeView fires.
                if (StringUtils.isBlank(loginResponse)) {
                    login(taxNo);
                    return;
                }
                if ("wait".equals(loginResponse)) {
                    this.getView().addClientCallBack("loginCheck", 1 * 1000);
                    return;
                }
                // Any cached value other than "wait" is treated as a successful response, because
                // login stores only successful data and removes the key on failure.
                this.getView().showSuccessNotification(ResManager.loadKDString("登录成功", "TaxPlatformLoginPlugin_0", "imc-bdm-formplugin", new Object[0]));
                AllEleLoginResponseDTO response = SerializationUtils.fromJsonString(loginResponse, AllEleLoginResponseDTO.class);
                this.getView().returnDataToParent(new AllEleTaxPlatformResponseDTO(response, this.getView().getFormShowParameter().getCustomParams()));
                this.getView().close();
        }
    }

    private void login(String taxNo) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String longLinkName = (String) formShowParameter.getCustomParam("longLinkName");
        Boolean checkAuth = !"0".equals(formShowParameter.getCustomParam("checkAuth"));
        String operationType = (String) formShowParameter.getCustomParam("operationType");
        String account = (String) formShowParameter.getCustomParam("account");
        // Captured on the page thread and set inside the worker, because pool threads do not carry
        // this request's context.
        RequestContext requestContext = RequestContext.get();
        String cacheKey = this.getView().getPageId();
        ThreadPoolsHelper.taxPlatformLoginCaThreadPool.execute(() -> {
            RequestContext.set(requestContext);
            // The page-id lock keeps two workers for the same page from logging in at once; a
            // worker that cannot get it simply exits.
            try (DLock pageLock = DLock.create(cacheKey)) {
                if (!pageLock.tryLock()) {
                    return;
                }
                // 缓存中的wait表示登录正在处理中
                String cacheStr = CacheHelper.get(cacheKey);
                if (StringUtils.isBlank(cacheStr)) {
                    CacheHelper.put(cacheKey, "wait", 10 * 60);
                } else if (!"wait".equals(cacheStr)) {
                    return;
                }

                AllEleLoginRequestDTO loginRequest = new AllEleLoginRequestDTO();
                loginRequest.setRequest_path(AllEleInterfaceTypeEnum.GET_LOGIN_STATUS.getRequestPath());
                loginRequest.setLongLinkName(longLinkName);
                loginRequest.setAccount(account);
                loginRequest.setCheckAuth(checkAuth);
                if (StringUtils.isBlank(operationType)) {
                    loginRequest.setOperationType("1");
                } else {
                    // Normalizes the operation type to "2" or "1", so any value other than "2"
                    // becomes "1".
                    loginRequest.setOperationType("2".equals(operationType) ? operationType : "1");
                }
                AllEleResponseDTO<AllEleLoginResponseDTO> allEleLoginResponseDTO = AllEleServiceHelper.eleLogin(taxNo, loginRequest);
                // An account type of -1 counts as failure even when the call succeeded; removing
                // the key lets the next loginCheck start another attempt.
                if (!allEleLoginResponseDTO.getSuccess() || allEleLoginResponseDTO.getData().getEtaxAccountType().intValue() == -1) {
                    CacheHelper.remove(cacheKey);
                } else {
                    CacheHelper.put(cacheKey, SerializationUtils.toJsonString(allEleLoginResponseDTO.getData()), 10 * 60);
                }
            } catch (RuntimeException ex) {
                logger.error("数电登录失败", ex);
                CacheHelper.remove(cacheKey);
            }
        });
        // Polls again after one second; if the worker has not yet written "wait", the poll sees
        // blank and calls login again, which the lock and cache checks above keep from running
        // twice.
        this.getView().addClientCallBack("loginCheck", 1 * 1000);
    }

}
