/*
 * Validates each invoice-title record in the batch. It first checks the record's tax number or ID
 * code against its buyer type and against other titles under the same creating organization. It
 * then copies the default address entry onto the header fields. A KDBizException from either step
 * becomes an error message on that record, and the loop moves on to the next record. Because
 * checkTaxNo runs first, a record it rejects never reaches setDefaultInfo.
 */
package kd.imc.bdm.formplugin.invoicetitle.strategy.op.validator;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 抬头策略 表单校验
 **/
public class InvoiceTitleFormValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Errors are attached to the entity that caused them, so one failing record does not stop
        // the others from being checked.
        for (ExtendedDataEntity invoiceTitle : this.dataEntities) {

            DynamicObject dynamicObject = invoiceTitle.getDataEntity();
            try {
                // 校验纳税人识别号合法或唯一
                checkTaxNo(dynamicObject);
                // 设置默认的地址信息
                setDefaultInfo(dynamicObject);
            } catch (KDBizException e) {
                // Only KDBizException is caught here; any other exception type from the two checks
                // propagates out of validate.
                addErrorMessage(invoiceTitle, e.getMessage());
            }
        }

    }

    /**
     * Mirrors the default address entry onto the header fields openingbank, addr, mobilephone and
     * email. With no entries, the header fields are blanked. With entries but none marked default,
     * it throws. With several defaults, the first one in collection order wins.
     */
    private void setDefaultInfo(DynamicObject invoiceTitle) {
        DynamicObjectCollection items = invoiceTitle.getDynamicObjectCollection("items");
        // An empty or missing collection clears all four header fields, so the header does not
        // keep values from entries that no longer exist.
        if(CollectionUtils.isEmpty(items)){
            invoiceTitle.set("openingbank", "");
            invoiceTitle.set("addr", "");
            invoiceTitle.set("mobilephone", "");
            invoiceTitle.set("email", "");
            return;
        }
        // 至少要有一个默认信息
        if (items.stream().noneMatch(addrItem -> addrItem.getBoolean("isdefault"))) {
            // Because this check runs before the copy loop, the loop below always finds a default
            // entry and always writes the header.
            throw new KDBizException(ResManager.loadKDString("请设置一个默认的地址信息","InvoiceTitleFormValidator_1","imc-bdm-formplugin"));
        }

        for (DynamicObject item : items) {
            if (!item.getBoolean("isdefault")) {
                continue;
            }

            invoiceTitle.set("openingbank", item.getString("itemopeningbank"));
            invoiceTitle.set("addr", item.getString("itemaddr"));
            invoiceTitle.set("mobilephone", item.getString("itemmobilephone"));
            invoiceTitle.set("email", item.getString("itememail"));
            // Stops at the first default entry. For example, if entries 2 and 3 are both default,
            // entry 2's bank, address, phone and email are used.
            break;
        }

    }


    /**
     * Company buyers with a non-blank taxno must be alphanumeric and unique, and their idcode is
     * cleared. Person buyers with a non-empty idcode must be unique. Any other buyer type gets no
     * check.
     */
    private void checkTaxNo(DynamicObject invoiceTitle) {
        String taxno = invoiceTitle.getString("taxno");
        // 当前组织下的发票抬头
        QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(invoiceTitle.get("createorg"));
        // A company with a blank taxno skips this block and matches neither later branch, so it
        // gets no check and keeps its idcode.
        if (InvoiceBuyerTypeEnum.company.getTypeCode().equals(invoiceTitle.getString("buyertype"))
            && StringUtils.isNotBlank(taxno)) {
            // 如果是企业则检查是否合规
            if (!Pattern.matches("^[0-9a-zA-Z]+$", taxno)) {
                throw new KDBizException(ResManager.loadKDString("请按要求填写\"税号\"。税号只能填写数字和字母。","InvoiceTitleFormValidator_2","imc-bdm-formplugin"));
            }

            // 然后检查是否已存在
            QFilter qFilter = new QFilter("taxno", "=", taxno);
            baseDataFilter.and(qFilter);
            DynamicObject[] load =
                    BusinessDataServiceHelper.load("bdm_invice_title_strate", "", baseDataFilter.toArray());
            for (DynamicObject dynamicObject : load) {

                // Skips the stored copy of this same record, so re-saving an existing title does
                // not count as a duplicate of itself.
                if (dynamicObject.getPkValue().equals(invoiceTitle.getPkValue())) {
                    continue;
                }

                // The first other record with the same taxno rejects the save.
                throw new KDBizException(
                    String.format(ResManager.loadKDString("纳税人识别号[%s]已存在","InvoiceTitleFormValidator_4","imc-bdm-formplugin"), taxno));
            }
            // 企业抬头清空身份证号
            invoiceTitle.set("idcode", "");
        } else if (InvoiceBuyerTypeEnum.person.getTypeCode().equals(invoiceTitle.getString("buyertype"))) {
            String idCode = invoiceTitle.getString("idcode");
            // An empty ID code leaves a person title unchecked.
            if (StringUtils.isEmpty(idCode)) {
                return;
            }
            // 如果是自然人检查是否已存在
            QFilter qFilter = new QFilter("idcode", "=", idCode);
            baseDataFilter.and(qFilter);
            DynamicObject[] load =
                    BusinessDataServiceHelper.load("bdm_invice_title_strate", "", baseDataFilter.toArray());
            for (DynamicObject dynamicObject : load) {

                if (dynamicObject.getPkValue().equals(invoiceTitle.getPkValue())) {
                    continue;
                }
                // As with the tax number, any other record sharing the ID code causes a rejection.
                throw new KDBizException(
                    String.format(ResManager.loadKDString("身份证号[%s]已存在","InvoiceTitleFormValidator_6","imc-bdm-formplugin"), idCode));
            }
        } else if (InvoiceBuyerTypeEnum.NO_COMPANY_PERSON.getTypeCode()
            .equals(invoiceTitle.getString("buyertype"))) {
            // 如果是都不是则不校验
            return;
        }

    }
}
