/*
 * Shows the mail send grouping rule field only when the mail send type is "1", and hides it
 * otherwise. The check runs once when new data is created and again each time mailsendtype
 * changes.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *  成功发送列表 ，群发邮件
 */
public class MailSuccessBatchSendPlugin extends AbstractFormPlugin{

    @Override
    public void afterCreateNewData(EventObject e){
        Object mailsendtype = getModel().getValue("mailsendtype");
        // Concatenating with an empty string turns a null value into the text "null", which hides
        // the field.
        setMailSendGroupRuleVisible(this,mailsendtype+"");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only changes to mailsendtype are handled. Changes to any other property are ignored.
        switch (name) {
            case "mailsendtype":
                Object mailsendtype = getModel().getValue("mailsendtype");
                setMailSendGroupRuleVisible(this,mailsendtype+"");
                break;
        }
    }


    /**
     * 邮件发送分组规则 字段显示与隐藏
     */
    private void setMailSendGroupRuleVisible(AbstractFormPlugin formPlugin, String mailsendtype) {
        // The comparison is on the string form, so only the exact text "1" shows the field.
        if("1".equals(mailsendtype)){
            formPlugin.getView().setVisible(Boolean.TRUE,"mailsendgrouprule");
        }else{
            formPlugin.getView().setVisible(Boolean.FALSE,"mailsendgrouprule");
        }
    }
}
