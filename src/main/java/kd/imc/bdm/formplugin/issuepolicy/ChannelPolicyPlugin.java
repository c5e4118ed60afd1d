/*
 * Maintains a channel policy. Once the number is set it becomes read-only. Rule "0001" also has
 * its name locked and its save button hidden. After a new, move or delete operation, item
 * priorities are renumbered 1 to N by row position. Choosing a rule name on an item row fills that
 * row's rule mark and rule number from the matching IssueChannelPolicy.policyRule constant.
 */
package kd.imc.bdm.formplugin.issuepolicy;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.issuepolicy.IssueChannelPolicy;

/**
 * @Description 开票渠道策略控制
 */
public class ChannelPolicyPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain", "advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        Object number = getModel().getValue("number");
        // A null or empty number leaves the number and name editable.
        if (null != number && !number.toString().isEmpty()) {
            // 编号只读
            getView().setEnable(false, "number");
            // 默认规则名称不可改
            if (number.toString().equals("0001")) {
                getView().setEnable(false, "name");
                // 默认规则保存按钮不可见
                getView().setVisible(false, "bar_save");
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // The row count is read after the operation, so it reflects any row added, moved or
        // deleted.
        int rows = getModel().getEntryRowCount("item");
        String operateKey = event.getOperateKey();
        switch (operateKey) {
            // 控制优先级只能从1到N（N为条目行号）
            case "new":
            case "moveentryup":
            case "moveentrydown":
            case "delete":
                // For example, deleting one of four rows leaves three, and their priorities become
                // 1, 2 and 3 whatever they were before.
                setPriority(rows);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        EntryGrid entryGrid = this.getView().getControl("item");
        switch (e.getProperty().getName()) {
            case "rulename":
                // 选择策略规则，自动生成规则标识和规则编码
                int[] row = entryGrid.getSelectRows();
                // Uses the first selected row of the item grid as the row being edited.
                int selectIndex = row[0];
                setData(selectIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Sets each row's priority to its index plus one, so priority always follows the display
     * order.
     */
    public void setPriority(int rowCount) {
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue("priority", i + 1, i);
        }
    }

    /**
     * The rulename value is compared as a string against the rule numbers of RULE001 to RULE003. A
     * match copies that rule's mark and number onto the row. A value matching none, including a
     * null one read as "null", leaves the row unchanged.
     */
    public void setData(int selectIndex){
        String ruleNum = String.valueOf(getModel().getValue("rulename", selectIndex));
        if(ruleNum.equals(IssueChannelPolicy.policyRule.RULE001.getRulenumber())){
            getModel().setValue("rulemark", IssueChannelPolicy.policyRule.RULE001.getRulemark(), selectIndex);
            getModel().setValue("rulenumber", IssueChannelPolicy.policyRule.RULE001.getRulenumber(), selectIndex);
        }
        else if (ruleNum.equals(IssueChannelPolicy.policyRule.RULE002.getRulenumber())){
            getModel().setValue("rulemark", IssueChannelPolicy.policyRule.RULE002.getRulemark(), selectIndex);
            getModel().setValue("rulenumber", IssueChannelPolicy.policyRule.RULE002.getRulenumber(), selectIndex);
        }
        else if (ruleNum.equals(IssueChannelPolicy.policyRule.RULE003.getRulenumber())){
            getModel().setValue("rulemark", IssueChannelPolicy.policyRule.RULE003.getRulemark(), selectIndex);
            getModel().setValue("rulenumber", IssueChannelPolicy.policyRule.RULE003.getRulenumber(), selectIndex);
        }
    }
}
