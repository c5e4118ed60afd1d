/*
 * Controls the goods info tree list: it hides the close button and the tree toolbar's new, edit
 * and delete buttons. When new data is created and the update config value is blank, and any
 * record with share other than "2" exists, it opens the dialog for updating historical invoice
 * item data.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class GoodsInfoListPlugin extends AbstractTreeListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "close");
        // A blank config value is what lets the update dialog open; the dialog needs existing data
        // as well.
        String updateFlag = ImcConfigUtil.getValue("bdm_goods_info", "update");
        if (StringUtils.isBlank(updateFlag) && // 已经升级过的集团不再执行
                QueryServiceHelper.exists("bdm_goods_info", new QFilter("share", "!=", "2").toArray())) {// 有数据的集团执行升级
            String caption = ResManager.loadKDString("开票项历史数据更新", "GoodsInfoListPlugin_0", "imc-bdm-formplugin", new Object[0]);
            ViewUtil.openDialog(this, caption, null, "updatetaxclasscode", "updatetaxclasscode");
        }

    }

    @Override
    public void initTreeToolbar(EventObject e) {
        this.getView().setVisible(Boolean.FALSE,"btnnew","btnedit","btndel");
    }
}
