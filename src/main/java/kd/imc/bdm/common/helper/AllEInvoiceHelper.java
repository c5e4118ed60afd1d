/*
 * Reads and records the digital-invoice accounts an organization issues with. One method lists the
 * usable accounts of the organization's enterprise; the other fetches, or creates and saves, the
 * record for a chosen account under a tax number.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织的数电开票账号
 */
public class AllEInvoiceHelper {

    /**
     * 组织所属企业可用于开票的数电账号(启用、默认业务含开票、非仅收票)
     */
    public static List<String> queryIssueAllEAccount(DynamicObject org) {
        List<String> accounts = new ArrayList<>();
        DynamicObject enterprise = org.getDynamicObject("epinfo");
        // No linked enterprise, or no account record further down, gives an empty mutable list
        // rather than null.
        if (enterprise == null) {
            return accounts;
        }
        // The account record is matched on the enterprise's number used as tax number, and only
        // the entry fields tested below are loaded.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account",
                "id,entryentity.isenable,entryentity.defaultbusiness,entryentity.accounttype,entryentity.account",
                new QFilter("taxno", "=", enterprise.getString("number")).toArray());
        if (account == null) {
            return accounts;
        }
        for (DynamicObject item : account.getDynamicObjectCollection("entryentity")) {
            // An entry counts only when it is enabled as "1", its default businesses include
            // issuing, and its account type is not receive-only. For example, default business
            // "1,2" with type "1" qualifies.
            if ("1".equals(item.getString("isenable"))
                    && AllEleAuthHelper.isOutputAccount(item.getString("defaultbusiness"), item.getString("accounttype"))) {
                accounts.add(item.getString("account"));
            }
        }
        return accounts;
    }

    /**
     * 组织选用的开票账号记录(bdm_alle_issue_account)，没有时新建；账号为空时为 null
     */
    public static DynamicObject queryAccount(String taxNo, String accountNo) {
        if (StringUtils.isBlank(accountNo)) {
            return null;
        }
        QFilter filter = new QFilter("taxno", "=", taxNo).and("alleinvoiceaccount", "=", accountNo);
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_alle_issue_account", "id", filter.toArray());
        // Creates and saves the record at once, so a later call with the same tax number and
        // account finds it instead of creating a second one.
        if (account == null) {
            account = BusinessDataServiceHelper.newDynamicObject("bdm_alle_issue_account");
            account.set("taxno", taxNo);
            account.set("alleinvoiceaccount", accountNo);
            SaveServiceHelper.save(new DynamicObject[]{account});
        }
        return account;
    }
}
