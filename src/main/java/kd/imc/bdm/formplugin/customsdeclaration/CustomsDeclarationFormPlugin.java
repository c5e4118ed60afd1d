/*
 * Drives the customs declaration setup form. It fills the company name and tax number from the
 * organisation, and resets the validation flag whenever the credentials, environment or tax number
 * change. On the verify button it posts a signed queryDeveloperInfo request to the remote service.
 * verifyInfo builds the request through getFormData and getEncodeParam, and getJsonData and
 * getData unwrap the reply so the returned nsrsbh can be matched against the form's tax number.
 * The verify operation calls these static helpers too and applies the same reply checks on the
 * server side.
 */
package kd.imc.bdm.formplugin.customsdeclaration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.declarationbill.SignUtil;

/**
 * 海关报关单插件
 */
public class CustomsDeclarationFormPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(CustomsDeclarationFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only buttons on the tbmain toolbar reach itemClick.
        addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "verify": //验证
                // 沙箱环境：http://test.xunoi.com:8082 正式环境：http://api.xunoi.com
                Object taxNumber = getModel().getValue("taxnumber");
                // A blank tax number yields the "error" sentinel instead of a host. verifyInfo
                // returns it untouched, so the check below turns it into an exception before any
                // request is sent. Otherwise environment "1" selects the production host and any
                // other value the sandbox host.
                String url = StringUtils.isBlank(taxNumber) ? "error" : getModel().getValue("environment").toString().equals("1") ?
                        "http://api.xunoi.com" : "http://test.xunoi.com:8082";
                // appkey, secretkey, isvpublickey and environment must be non-null here, since
                // toString is called on each value.
                String result = verifyInfo(getModel().getValue("appkey").toString(), getModel().getValue("secretkey").toString(),
                        getModel().getValue("isvpublickey").toString(), String.valueOf(taxNumber), url);
                if (result.equals("error")) {
                    String errorMsg = ResManager.loadKDString("税号为空或数据未保存", "CustomsDeclarationFormPlugin_0", "imc-bdm-formplugin", new Object[0]);
                    throw new KDBizException(errorMsg);
                }
                if (StringUtils.isNotBlank(result)) {
                    JSONObject jsonObject = getJsonData(result);
                    // The status code sits inside the outer data object returned by getJsonData.
                    // Only "1000" goes on to the tax number match; every other code sets
                    // validation to "1".
                    if ("1000".equals(jsonObject.get("code").toString())) {
                        JSONObject msg = getData(jsonObject);
                        // The nsrsbh returned by the service must equal the form's tax number
                        // exactly. A match sets validation to "2" and a mismatch to "1"; either
                        // value only lives in the model until the form is saved.
                        if (msg.get("nsrsbh").equals(getModel().getValue("taxnumber").toString())) {
                            String successMsg = ResManager.loadKDString("验证成功,请及时保存", "CustomsDeclarationFormPlugin_1", "imc-bdm-formplugin", new Object[0]);
                            getView().showSuccessNotification(successMsg);
                            getModel().setValue("validation", "2");
                        } else {
                            getModel().setValue("validation", "1");
                            String errorMsg = ResManager.loadKDString("验证失败，税号不匹配", "CustomsDeclarationFormPlugin_2", "imc-bdm-formplugin", new Object[0]);
                            getView().showErrorNotification(errorMsg);
                        }
                    } else {
                        getModel().setValue("validation", "1");
                        String errorMsg = ResManager.loadKDString("验证失败", "CustomsDeclarationFormPlugin_3", "imc-bdm-formplugin", new Object[0]);
                        getView().showErrorNotification(errorMsg);
                    }
                } else {
                    // An empty reply is handled like a failed verification.
                    getModel().setValue("validation", "1");
                    String errorMsg = ResManager.loadKDString("验证失败", "CustomsDeclarationFormPlugin_3", "imc-bdm-formplugin", new Object[0]);
                    getView().showErrorNotification(errorMsg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prefills name and tax number from the creating organisation's ffirmname and
     * uniformsocialcreditcode. createorg must already hold a value, or the getString calls fail.
     */
    public void afterCreateNewData(EventObject e) {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("createorg");
        getModel().setValue("name", dynamicObject.getString("ffirmname"));
        getModel().setValue("taxnumber", dynamicObject.getString("uniformsocialcreditcode"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "appkey":
            case "secretkey":
            case "environment":
            case "taxnumber":
                // The flag is reset and the tip shown only when it is not already "0", so repeated
                // edits do not repeat the notification. For example, editing appkey after a
                // successful check turns "2" into "0" and asks for a new check.
                if (!getModel().getValue("validation").toString().equals("0")) {
                    getModel().setValue("validation", "0");
                    String tipMsg = ResManager.loadKDString("验证状态已更新为未验证，请重新验证", "CustomsDeclarationFormPlugin_4", "imc-bdm-formplugin", new Object[0]);
                    getView().showTipNotification(tipMsg);
                }
                break;
            case "useorg":
                // Clearing first means that an emptied organisation, or one with no enterprise
                // record, leaves name and tax number blank rather than keeping the previous
                // organisation's values.
                getModel().setValue("name", null);
                getModel().setValue("taxnumber", null);
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue("useorg");
                if (dynamicObject == null) {
                    break;
                }
                // Looks up the enterprise record linked to the chosen organisation and loads only
                // its name and number, which become the form's name and tax number.
                QFilter filter = new QFilter("org", "=", dynamicObject.get("id"));
                DynamicObject enterpriseInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                        String.join(",", "name", "number"), filter.toArray());
                if (enterpriseInfo == null) {
                    break;
                }
                getModel().setValue("name", enterpriseInfo.getString("name"));
                getModel().setValue("taxnumber", enterpriseInfo.getString("number"));
                break;
        }
    }

    /**
     * 海关报关单验证
     *
     * @param appKey    appKey
     * @param secret    密钥
     * @param publicKey 公钥
     * @param taxNumber 税号
     * @param url       接口地址
     * @return String
     */
    public static String verifyInfo(String appKey, String secret,
                                    String publicKey, String taxNumber, String url) {
        String interfaceName = "queryDeveloperInfo";
        // The "error" url sentinel short-circuits and is returned as the result so the caller can
        // detect it. Otherwise the raw response body of a single POST is returned.
        if (url.equals("error")) {
            return url;
        }
        HashMap<String, String> formData = getFormData(appKey, interfaceName, secret);
        try {
            return HttpUtil.doPostJson(url, null, null, JSONObject.toJSONString(formData));
        } catch (IOException e) {
            // I/O failures are logged and rethrown as a business exception whose message ends with
            // the original error text.
            LOGGER.error(e.getMessage(), e);
            String errorMsg = ResManager.loadKDString("验证信息异常", "CustomsDeclarationFormPlugin_5", "imc-bdm-formplugin", new Object[0]);
            throw new KDBizException(errorMsg + e.getMessage());
        }
    }

    /**
     * 取出data对应的json
     *
     * @param result 返回结果
     * @return json
     */
    public static JSONObject getJsonData(String result) {
        // Parses the whole reply and keeps only the object under its top-level data key, which is
        // where callers read the code and the nested data array.
        JSONObject jsonObject = JSONObject.parseObject(result);
        return jsonObject.getJSONObject("data");
    }

    /**
     * 取出第三层data对应的json
     *
     * @param jsonObject 接口数据转json
     * @return json
     */
    public static JSONObject getData(JSONObject jsonObject) {
        JSONArray data = jsonObject.getJSONArray("data");
        String s = data.toJSONString();
        // Serialises the nested array and strips its first and last characters, the brackets, so a
        // one-element array such as [{"nsrsbh":"X"}] becomes {"nsrsbh":"X"} and parses as an
        // object. This relies on the array holding a single object.
        s = s.substring(1, s.length() - 1);
        return JSONObject.parseObject(s);
    }

    /**
     * 获取验证表单
     *
     * @param appKey        appKey
     * @param interfaceName 接口名 queryDeveloperInfo
     * @param secret        密钥
     * @return HashMap<String, String> 表单
     */
    private static HashMap<String, String> getFormData(String appKey, String interfaceName, String secret) {
        HashMap<String, String> formData = new HashMap<>();
        // access_token is sent as an empty string.
        formData.put("access_token", "");
        JSONObject innerData = new JSONObject();
        innerData.put("app_key", appKey);
        innerData.put("data", "");
        // 内层JSON生成后，无需生成签名，生成外层JSON时一同生成最终签名
        String encodeFormData = getEncodeParam(innerData.toJSONString());
        formData.put("data", encodeFormData);
        formData.put("app_key", appKey);
        formData.put("format", "json");
        formData.put("name", interfaceName);
        formData.put("version", "1.0");
        // 设置时间戳
        String timeStamp = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        formData.put("timestamp", timeStamp);
        // 取最终签名
        String sign = SignUtil.createSign(formData, secret);
        formData.put("sign", sign);
        return formData;
    }


    /**
     * 对params进行URL编码
     *
     * @param params 参数
     * @return URLEncode
     */
    private static String getEncodeParam(String params) {
        try {
            // On any encoding exception the error is logged and the input is returned unencoded.
            params = URLEncoder.encode(params, "utf-8");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return params;
    }
}
