/*
 * On any toolbar click, runs a fixed chain of helper calls: it creates a new sim_red_info object
 * and copies it into the model, queries the permitted organisations for bdm_unit_test, saves a
 * download-centre entry and opens a tax-class-code list inside the taxtypecode container. An
 * exception at any step stops the chain and is shown as an error notification.
 */
package kd.imc.bdm.formplugin.invoicepermission;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ModelUtil;

public class PremissionTestPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Routes the toolbarap toolbar's clicks to itemClick; the item key is never read, so every
        // button runs the same steps.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            DynamicObject redInfoObj = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
            ModelUtil.setModelAndEntryValueFromDynamicObject(redInfoObj, this);

            // 获取有权限的组织
            PermissionHelper.getAllPermOrgs(this.getView(), "bdm_unit_test", ImcPermItemEnum.ITEM_VIEW.getPermId());

            // 保存到下载中心
            DownLoadCenterHelper.saveDownLoadCenter(this.getView(), "id", 3, new Date());

            String fromPageId = "er_taxclasscode_queto";
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(fromPageId,false);
            // With the InContainer show type and target key taxtypecode, the list opens inside
            // that form control rather than as a separate page.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("taxtypecode");
            CloseCallBack closeCallBack = new CloseCallBack(this, "tax_close");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }


}
