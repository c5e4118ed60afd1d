/*
 * Builds a preview of an invoice notification email as one HTML page and shows it in the form's
 * HTML control when the form's new data is created. Localized captions are loaded first, then
 * placed between fixed markup, inline CSS and hard-coded sample invoice values in a single
 * StringBuilder chain. A custom parameter supplied by whoever opens the form takes priority: if it
 * holds non-blank text, that text is shown instead of the built sample. No state is kept between
 * events, so each new-data event rebuilds the page from scratch.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Shows a preview of the invoice mail template filled with sample invoice data.
 */
public class MailTemplateShowPlugin extends AbstractFormPlugin {

    /**
     * Runs in the form's after-create-new-data event. It reads only the show parameter's custom
     * parameter and writes only the HTML control, leaving the data model untouched, so calling it
     * again just replaces the displayed content.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Each caption comes from ResManager.loadKDString. The first argument is the default
        // Chinese text and the second is the resource key within the imc-bdm-formplugin project,
        // so a translation is looked up by key. The empty Object array means no placeholders are
        // filled in. tipMsg1 is the slogan shown in the header strip next to the logo image.
        String tipMsg1 = ResManager.loadKDString("用科技助力绿色财税新时代", "MailTemplateShowPlugin_1", "imc-bdm-formplugin", new Object[0]);
        // tipMsg2 is the greeting line, and tipMsg3 is the sentence introducing the invoice
        // details table that follows it.
        String tipMsg2 = ResManager.loadKDString("尊敬的用户, 您好", "MailTemplateShowPlugin_2", "imc-bdm-formplugin", new Object[0]);
        String tipMsg3 = ResManager.loadKDString("您开具的发票版式文件已经生成，发票信息如下所示:", "MailTemplateShowPlugin_3", "imc-bdm-formplugin", new Object[0]);
        // tipMsg4 is the label for the payer row. tipMsg5 is not a label but the sample payer name
        // placed in the value cell beside it.
        String tipMsg4 = ResManager.loadKDString("发票抬头：", "MailTemplateShowPlugin_4", "imc-bdm-formplugin", new Object[0]);
        String tipMsg5 = ResManager.loadKDString("示例单位", "MailTemplateShowPlugin_5", "imc-bdm-formplugin", new Object[0]);
        // tipMsg6 to tipMsg9 label the remaining four table rows. Their value cells hold
        // hard-coded sample literals in the markup, not values loaded from resources.
        String tipMsg6 = ResManager.loadKDString("发票代码：", "MailTemplateShowPlugin_6", "imc-bdm-formplugin", new Object[0]);
        String tipMsg7 = ResManager.loadKDString("发票号码：", "MailTemplateShowPlugin_7", "imc-bdm-formplugin", new Object[0]);
        String tipMsg8 = ResManager.loadKDString("开票时间：", "MailTemplateShowPlugin_8", "imc-bdm-formplugin", new Object[0]);
        String tipMsg9 = ResManager.loadKDString("开票金额：", "MailTemplateShowPlugin_9", "imc-bdm-formplugin", new Object[0]);
        // tipMsg10 and tipMsg11 head the download section: a bold instruction and a hint to copy a
        // link into a browser if clicking it does nothing.
        String tipMsg10 = ResManager.loadKDString("请点击下面的地址下载需要的格式，以便作为您维权凭证和报销凭证", "MailTemplateShowPlugin_10", "imc-bdm-formplugin", new Object[0]);
        String tipMsg11 = ResManager.loadKDString("如点击无效，请复制链接地址到浏览器中打开", "MailTemplateShowPlugin_11", "imc-bdm-formplugin", new Object[0]);
        // tipMsg12 to tipMsg15 title the four download links in the order image, PDF, OFD and XML.
        // Each title is paired with exactly one anchor in the link block.
        String tipMsg12 = ResManager.loadKDString("发票图片下载：", "MailTemplateShowPlugin_12", "imc-bdm-formplugin", new Object[0]);
        String tipMsg13 = ResManager.loadKDString("PDF版式下载：", "MailTemplateShowPlugin_13", "imc-bdm-formplugin", new Object[0]);
        String tipMsg14 = ResManager.loadKDString("OFD版式下载：", "MailTemplateShowPlugin_14", "imc-bdm-formplugin", new Object[0]);
        String tipMsg15 = ResManager.loadKDString("XML版式下载：", "MailTemplateShowPlugin_15", "imc-bdm-formplugin", new Object[0]);
        // tipMsg16 is the heading and tipMsg17 the body of the closing notice box about the reader
        // needed to open OFD files. The reader link follows the body in the markup.
        String tipMsg16 = ResManager.loadKDString("温馨提示", "MailTemplateShowPlugin_16", "imc-bdm-formplugin", new Object[0]);
        String tipMsg17 = ResManager.loadKDString("OFD版式文件电子发票，需增值税电子发票OFD阅读器才能打开，点击下方链接下载阅读器：", "MailTemplateShowPlugin_17", "imc-bdm-formplugin", new Object[0]);

        // Accumulates the whole document. It is always built, even when a caller-supplied body
        // replaces it at the end, so the preview cost does not depend on the parameter.
        StringBuilder templateHtml = new StringBuilder();
        // Looks up the HTML control by the key "htmlap". The control is fetched here but used only
        // after the markup is complete and the parameter has been checked.
        Html mailHtml = this.getView().getControl("htmlap");
        // Appends, in order: the head with its style block, the header strip, the greeting, a
        // table of invoice fields, the link block, the notice box and a footer table. Captions are
        // appended raw without HTML escaping, so translated texts must not contain characters such
        // as < or & unless they are meant as markup. The invoice table repeats the .box rules in
        // an inline style attribute, so its look holds even where the style block is not applied.
        // Each caption variable fills exactly one spot; changing the order of appends changes the
        // page layout.
        templateHtml.append("<html lang=\"en\">\n")
                .append("    <head>\n")
                .append("        <meta charset=\"UTF-8\" />\n")
                .append("        <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"/>\n")
                .append("        <meta name=\"viewport\" content=\"maximum-scale=1.0,minimum-scale=1.0,user-scalable=0,width=device-width,initial-scale=1.0\"/>\n")
                .append("        <style type=\"text/css\">\n")
                .append("            *{margin: 0;padding: 0;}\n")
                .append("            body { width: 100%;background: #f8f8f8;padding: 0;margin: 0; }\n")
                .append("            p { margin: 0; padding: 0; }\n")
                .append("            .container {width: 90%; min-width: 1200px;margin: 0 auto;background: #fff;}\n")
                .append("            .header {background: #5582f3;font-size: 14px;color: #d9d9d9;padding: 13px 150px;box-sizing: border-box;}\n")
                .append("            .header img {height: 24px;width: auto;vertical-align: middle;}\n")
                .append("            .content {width: 100%;margin: 0 auto; padding: 0 150px;box-sizing: border-box;}\n")
                .append("            .content .linkCont {width: 100%;position: relative;}\n")
                .append("            .content .linkCont .link_txt {width: 600px;}\n")
                .append("            .content .linkCont .imgIcon {width: 120px;height: auto;font-size: 12px;color: #999;position: absolute;right: 10px;top: 10px;}\n")
                .append("            .content .linkCont .imgIcon img {width: 120px;height: 120px;}\n")
                .append("            .nav {font-size: 16px;font-weight: 600;color: #212121;margin-top: 40px;margin-bottom: 12px;}\n")
                .append("            .tips {font-size: 14px;font-weight: 400;color: #212121;margin-bottom: 4px;}\n")
                .append("            .title {font-size: 18px;font-weight: 600;color: #212121;}\n")
                .append("            .box {\n")
                .append("            background: #f2f6ff;\n")
                .append("            padding: 16px 24px;\n")
                .append("            margin-top: 8px;\n")
                .append("            margin-bottom: 40px;\n")
                .append("            border-radius: 8px;\n")
                .append("            -webkit-border-radius: 8px;\n")
                .append("            position: relative;\n")
                .append("            }\n")
                .append("            .box .box_title {font-size: 14px;font-weight: bold;margin-bottom: 10px;}\n")
                .append("            .box .box-cont {color: #666;margin-bottom: 10px;font-size: 16px;}\n")
                .append("            .box .box_tips {font-size: 16px;line-height: 26px;color: #666;}\n")
                .append("            .link {margin-top: 16px;}\n")
                .append("            .link .link_title {font-size: 14px;font-weight: bold;}\n")
                .append("            .link .link_name {cursor: pointer;color: #3598ff;font-size: 16px;}\n")
                .append("            .link .link_name:hover {color: #86d9f0;}\n")
                .append("            .box .box-txt {margin-left: 5px;color: #212121;}\n")
                .append("            .second_title {color: #212121;font-weight: bold;}\n")
                .append("        </style>\n")
                .append("    </head>\n")

                .append("    <body>\n")
                .append("        <div class='container'>\n")
                .append("            <div class='header'>\n")
                .append("                <img src=\"https://img.mailtemplate.example/static/gallery/img/digital/pic_logo.png\" alt=\"slogan\" />\n")
                .append("                <span style=\"display: inline-block;margin: 0 10px; width:1px;height: 12px;background-color: #d9d9d9;\"></span>\n")
                .append("                <span>").append(tipMsg1).append("</span>\n")
                .append("            </div>\n")
                .append("            <div class='content'>\n")
                .append("                <p class='nav'>").append(tipMsg2).append("</p>\n")
                .append("                <p class='tips'>").append(tipMsg3).append("</p>\n")
                .append("                <table class=\"box\" style=\"width:100%;background: #f2f6ff;padding: 16px 24px;margin-top: 8px;margin-bottom: 40px;border-radius: 8px;-webkit-border-radius: 8px;position: relative;\">\n")
                .append("                    <tr class=\"box-cont\">\n")
                .append("                        <td style=\"width:80px\">").append(tipMsg4).append("</td>\n")
                .append("                        <td style=\"color:#212121\">").append(tipMsg5).append("</td>\n")
                .append("                    </tr>\n")
                .append("                    <tr class=\"box-cont\">\n")
                .append("                        <td style=\"width:80px\">").append(tipMsg6).append("</td>\n")
                .append("                        <td style=\"color:#212121\">482123530786</td>\n")
                .append("                    </tr>\n")
                .append("\n")
                .append("                <tr class=\"box-cont\">\n")
                .append("                    <td style=\"width:80px\">").append(tipMsg7).append("</td>\n")
                .append("                    <td style=\"color:#212121\">94117473</td>\n")
                .append("                </tr>\n")
                .append("                <tr class=\"box-cont\">\n")
                .append("                    <td style=\"width:80px\">").append(tipMsg8).append("</td>\n")
                .append("                    <td style=\"color:#212121\">2023-08-01</td>\n")
                .append("                </tr>\n")
                .append("                <tr class=\"box-cont\">\n")
                .append("                    <td style=\"width:80px\">").append(tipMsg9).append("</td>\n")
                .append("                    <td style=\"color:#212121\">100</td>\n")
                .append("                </tr>\n")
                .append("            </table>\n")
                .append("            <div class=\"linkCont\">\n")
                .append("                <div class=\"link_txt\">\n")
                .append("                    <p class=\"second_title\" style=\"margin-top:40px;margin-bottom: 8px;\">").append(tipMsg10).append("</p>\n")
                .append("                    <span class=\"tips\">").append(tipMsg11).append("</span>\n")
                .append("                    <div class=\"link\">\n")
                .append("                        <p class=\"link_title\" class='box-product-item'>").append(tipMsg12).append("</p>\n")
                .append("                        <a class=\"link_name\" href='https://api-sit.mailtemplate.example/doc/free/fileInfo/preview/f1143585747397601' target=\"_blank\">https://api-sit.mailtemplate.example/doc/free/fileInfo/preview/f1143585747397607</a>\n")
                .append("                    </div>\n")
                .append("                <div class=\"link\">\n")
                .append("                    <p class=\"link_title\" class='box-product-item'>").append(tipMsg13).append("</p>\n")
                .append("                    <a class=\"link_name\" href='https://api-sit.mailtemplate.example/doc/free/fileInfo/preview/f1143585747397602' target=\"_blank\">https://api-sit.mailtemplate.example/doc/free/fileInfo/preview/f1143585747397607</a>\n")
                .append("                </div>\n")
                .append("            <div class=\"link\">\n")
                .append("                <p class=\"link_title\" class='box-product-item'>").append(tipMsg14).append("</p>\n")
                .append("                <a class=\"link_name\" href='https://api-sit.mailtemplate.example/doc/free/fileInfo/preview/f1143585747397603' target=\"_blank\">https://api-sit.mailtemplate.example/doc/free/fileInfo/preview/f1143585747397607</a>\n")
                .append("            </div>\n")
                .append("        <div class=\"link\">\n")
                .append("            <p class=\"link_title\" class='box-product-item'>").append(tipMsg15).append("</p>\n")
                .append("            <a class=\"link_name\" href='https://api-sit.mailtemplate.example/doc/free/fileInfo/preview/f1143585747397604' target=\"_blank\">https://api-sit.mailtemplate.example/doc/free/fileInfo/preview/f1143585747397607</a>\n")
                .append("        </div>\n")
                .append("</div>\n")
                .append("</div>\n")
                .append("<div class='box' style=\"margin-top:24px\">\n")
                .append("<p class=\"box_title\">").append(tipMsg16).append("</p>\n")
                .append("<p class=\"box_tips\">").append(tipMsg17).append("</p>\n")
                .append("<a class=\"box_tips\" href=\"https://guangdong.chinatax.gov.cn/gdsw/mmsw_xzfw/2022-11/23/content_bceb9b78d80e46a89d0b41a9abdf469e.shtml\" target=\"_blank\">https://guangdong.chinatax.gov.cn/gdsw/mmsw_xzfw/2022-11/23/content_bceb9b78d80e46a89d0b41a9abdf469e.shtml</a>\n")
                .append("</div>\n")
                .append("</div>\n")
                .append("<table\n")
                .append("class=\"footer\"\n")
                .append("style=\"background: #2a395d;padding-top: 32px;height: 170px;padding: 24px 150px;box-sizing: border-box;width: 100%;\">\n")
                .append("<div style='${ofdDisplay!\"\"}'>\n")
                .append("<tbody>\n")
                .append("    <tr>\n")
                .append("        <td>\n")
                .append("            <a href=\"https://www.invoicebrand.example\"><img src= \"https://img-sit.mailtemplate.example/static/gallery/img/digital/banner.png\" alt=\"banner\"></a>\n")
                .append("        </td>\n")
                .append("    </tr>\n")
                .append("</tbody>\n")
                .append("</div>\n")
                .append("</table>\n")
                .append("</div>\n")
                .append("</body>\n")
                .append("</html>");
        // Reads the caller's optional "mailbody" custom parameter from the form show parameter.
        // This lets the same form show a real email body instead of the sample.
        String mailBody = this.getView().getFormShowParameter().getCustomParam("mailbody");
        // StringUtils.isBlank is true for null, empty and whitespace-only text. So if "mailbody"
        // is absent, or is "   ", the sample template is shown. If it is, for example,
        // "<p>Hi</p>", that string is shown exactly as given, and none of the captions or sample
        // values appear.
        mailHtml.setConent(StringUtils.isBlank(mailBody) ? templateHtml.toString() : mailBody);

    }

}
