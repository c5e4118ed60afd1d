/*
 * Lists the address, bank, phone and email entries of the one invoice title whose name matches the
 * opener's name parameter within the titles allowed for orgId. When btnok is pressed, it returns
 * the picked row's values as buyeraddr, buyerbank, buyerphone and buyeremail.
 */
package kd.imc.bdm.formplugin.invoicetitle.strategy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 地址电话控件插件
 */

public class InvoiceIssueTitleAdrCtrPlugin extends AbstractFormPlugin {

    /**
     * The header tax number plus the entry fields copied into the grid; isdefault is shown but not
     * returned.
     */
    private static final String fields = "taxno,items.itemaddr,items.itemopeningbank,items.itemmobilephone,items.itememail,items.isdefault";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object buyerName = customParams.get("name");
        Object orgId = customParams.get("orgId");
        // 按名称查询发票抬头
        QFilter qFilter = new QFilter("name", "=", buyerName);
        // 增加过滤条件
        QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(orgId);
        // The name match is narrowed by the title filter ImcBaseDataHelper builds from orgId.
        qFilter.and(baseDataFilter);
        DynamicObject[] fpyTitleColl =
            BusinessDataServiceHelper.load("bdm_invice_title_strate", fields, qFilter.toArray());

        // Zero or several matching titles leave the grid empty.
        if (fpyTitleColl == null || fpyTitleColl.length != 1) {
            getModel().clearNoDataRow();
            return;
        }

        DynamicObjectCollection items = fpyTitleColl[0].getDynamicObjectCollection("items");

        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Row 0 is filled in place and each later item gets a new row, with the header tax
            // number repeated on every row. With two items, the second pass creates row 1 and its
            // values go there.
            if (i > 0) {
                getModel().createNewEntryRow("entryentity");
            }
            getModel().setValue("taxno", fpyTitleColl[0].get("taxno"), i);
            getModel().setValue("addr", item.get("itemaddr"), i);
            getModel().setValue("openingbank", item.get("itemopeningbank"), i);
            getModel().setValue("mobilephone", item.get("itemmobilephone"), i);
            getModel().setValue("email", item.get("itememail"), i);
            getModel().setValue("isdefault", item.get("isdefault"), i);
        }

        // Drops blank rows, such as the one left when the title has no items.
        getModel().clearNoDataRow();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // The selected indexes point into the entry collection read just below, which supplies
            // the returned row.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。",
                    "InvoiceIssueTitleAdrCtrPlugin_0", "imc-bdm-formplugin", new Object[0]));
                return;
            }
            // Two or more selected rows fall through with no message and no return; only a single
            // selection closes the form with data.
            if (selectRows.length == 1) {
                Map<String, Object> returnData = new HashMap<>();
                DynamicObject item = entity.get(selectRows[0]);
                returnData.put("buyeraddr", item.get("addr"));
                returnData.put("buyerbank", item.get("openingbank"));
                returnData.put("buyerphone", item.get("mobilephone"));
                returnData.put("buyeremail", item.get("email"));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        }
    }

}
