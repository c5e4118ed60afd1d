/*
 * Holds the invoice field table used for field selection and file naming, a table of sample values
 * for template previews, and an SMTP login test. The static block fills both tables once at class
 * load in a fixed order. replacePlaceholder and getShowTemplate swap ${key} markers for the
 * samples, and testMailServer opens and closes an SMTP connection to report whether login works.
 */
package kd.imc.bdm.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import kd.bos.dataentity.resource.ResManager;

/**
 * 邮箱设置：可选字段、邮箱服务器测试、模板预览
 */
public class MailSettingHelper {

    /**
     * 发票字段与名称(发票字段选择中的字段)
     */
    public static final Map<String, String> selectMap = new LinkedHashMap<>();

    /**
     * 预览时占位符 ${字段} 的示例值
     */
    private static final Map<String, String> SAMPLE_VALUES = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so field lists built from selectMap appear in
        // this order; names are loaded by key from the imc-bdm-common resources.
        selectMap.put("invoicetype", ResManager.loadKDString("发票类型", "MailSettingHelper_0", "imc-bdm-common"));
        selectMap.put("invoicecode", ResManager.loadKDString("发票代码", "MailSettingHelper_1", "imc-bdm-common"));
        selectMap.put("invoiceno", ResManager.loadKDString("发票号码", "MailSettingHelper_2", "imc-bdm-common"));
        selectMap.put("issuetime", ResManager.loadKDString("开票时间", "MailSettingHelper_3", "imc-bdm-common"));
        selectMap.put("buyername", ResManager.loadKDString("购方名称", "MailSettingHelper_4", "imc-bdm-common"));
        selectMap.put("buyertaxno", ResManager.loadKDString("购方纳税人识别号", "MailSettingHelper_5", "imc-bdm-common"));
        selectMap.put("buyeraddr", ResManager.loadKDString("购方地址电话", "MailSettingHelper_6", "imc-bdm-common"));
        selectMap.put("buyerbank", ResManager.loadKDString("购方开户行及账号", "MailSettingHelper_7", "imc-bdm-common"));
        selectMap.put("buyerphone", ResManager.loadKDString("购方手机", "MailSettingHelper_8", "imc-bdm-common"));
        selectMap.put("buyeremail", ResManager.loadKDString("购方邮箱", "MailSettingHelper_9", "imc-bdm-common"));
        selectMap.put("salername", ResManager.loadKDString("销方名称", "MailSettingHelper_10", "imc-bdm-common"));
        selectMap.put("salertaxno", ResManager.loadKDString("销方纳税人识别号", "MailSettingHelper_11", "imc-bdm-common"));
        selectMap.put("saleraddr", ResManager.loadKDString("销方地址电话", "MailSettingHelper_12", "imc-bdm-common"));
        selectMap.put("salerbank", ResManager.loadKDString("销方开户行及账号", "MailSettingHelper_13", "imc-bdm-common"));
        selectMap.put("issuetype", ResManager.loadKDString("开票类型", "MailSettingHelper_14", "imc-bdm-common"));
        selectMap.put("inventorymark", ResManager.loadKDString("清单标识", "MailSettingHelper_15", "imc-bdm-common"));
        selectMap.put("invoiceamount", ResManager.loadKDString("合计金额", "MailSettingHelper_16", "imc-bdm-common"));
        selectMap.put("totaltax", ResManager.loadKDString("合计税额", "MailSettingHelper_17", "imc-bdm-common"));
        selectMap.put("totalamount", ResManager.loadKDString("价税合计", "MailSettingHelper_18", "imc-bdm-common"));
        selectMap.put("billno", ResManager.loadKDString("单据编号", "MailSettingHelper_19", "imc-bdm-common"));
        selectMap.put("fileurl", ResManager.loadKDString("ofd文件下载地址", "MailSettingHelper_20", "imc-bdm-common"));
        selectMap.put("pdffileurl", ResManager.loadKDString("pdf文件下载地址", "MailSettingHelper_21", "imc-bdm-common"));
        selectMap.put("xmlfileurl", ResManager.loadKDString("xml文件下载地址", "MailSettingHelper_22", "imc-bdm-common"));
        // Only these keys get sample values; any other ${key} in a preview stays as written.
        SAMPLE_VALUES.put("buyername", ResManager.loadKDString("示例单位", "MailSettingHelper_30", "imc-bdm-common"));
        SAMPLE_VALUES.put("totalamount", "100.00");
        SAMPLE_VALUES.put("invoicecode", "482123530786");
        SAMPLE_VALUES.put("invoiceno", "94117473");
        SAMPLE_VALUES.put("issuetime", "2023-08-01");
        SAMPLE_VALUES.put("salername", ResManager.loadKDString("示例销方", "MailSettingHelper_31", "imc-bdm-common"));
        SAMPLE_VALUES.put("buyertaxno", "91310000MA1SAMPLE1");
        SAMPLE_VALUES.put("salertaxno", "91310000MA1SAMPLE2");
    }

    /**
     * 以账号密码登录 SMTP 服务器，成功返回空串，否则返回服务器的错误
     */
    public static String testMailServer(String userName, String password, String host, int port, boolean ssl) {
        // Auth is switched on because connect passes a user name and password.
        Properties properties = new Properties();
        properties.put("mail.smtp.auth", "true");
        // Connect and read timeouts of 10000 ms keep an unreachable host from blocking the caller
        // for long.
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        // When ssl is true the connection uses SSL from the start on the given port.
        properties.put("mail.smtp.ssl.enable", String.valueOf(ssl));
        try {
            Transport transport = Session.getInstance(properties).getTransport("smtp");
            // A failed login or an unreachable host throws MessagingException, handled below.
            transport.connect(host, port, userName, password);
            transport.close();
            // The empty string is the success signal; callers must test for it, not for null.
            return "";
        } catch (MessagingException e) {
            // The exception's message is inserted into the localised failure text.
            return String.format(ResManager.loadKDString("邮箱服务器连接失败：%s", "MailSettingHelper_32", "imc-bdm-common"), e.getMessage());
        }
    }

    /**
     * 邮件标题中的占位符 ${字段} 换成示例值
     */
    public static String replacePlaceholder(String title) {
        // Null gives an empty string, so callers need no null check.
        if (title == null) {
            return "";
        }
        String result = title;
        for (Map.Entry<String, String> sample : SAMPLE_VALUES.entrySet()) {
            // Plain text replacement, not regex; each sample key is applied in turn to all its
            // occurrences. Example: "Invoice ${invoiceno} for ${buyername}" comes back with the
            // sample number and sample buyer name in place.
            result = result.replace("${" + sample.getKey() + "}", sample.getValue());
        }
        return result;
    }

    /**
     * 自定义正文的预览：占位符换成示例值
     */
    public static String getShowTemplate(String html) {
        // Same replacement as for titles; the HTML is treated as plain text, so markers inside
        // tags are replaced too.
        return replacePlaceholder(html);
    }
}
