/*
 * Backs a form for archiving or revoking bills by hand, where the user types source and target
 * entity keys and a list of bill ids. The "archive" and "revoke" toolbar items check that both
 * entities exist and that at least one id was entered, then call BillArchiveHelper. Choosing a
 * source key fills the target key with the archive entity configured for it.
 */
package kd.imc.bdm.formplugin.archive;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.StringUtils;
import kd.imc.bdm.common.helper.BillArchiveHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.MetadataUtil;

public class BillArchivePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {}

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("archive".equals(evt.getItemKey()) || "revoke".equals(evt.getItemKey())) {
            this.operate(evt.getItemKey());
        }
    }

    /**
     * 执行归档或取消归档
     */
    private void operate(String type) {

        String sentityKey = (String) this.getModel().getValue("sentity_key");
        String tentityKey = (String) this.getModel().getValue("tentity_key");
        // Checks run in order, and the first failure stops with a five-second tip.
        if (!MetadataUtil.exists(sentityKey)) {
            String tipMsg = ResManager.loadKDString("原单据错误", "BillArchivePlugin_0", "imc-bdm-formplugin");
            this.getView().showTipNotification(tipMsg, 5000);
            return;
        }
        if (!MetadataUtil.exists(tentityKey)) {
            String tipMsg = ResManager.loadKDString("归档单据错误", "BillArchivePlugin_1", "imc-bdm-formplugin");
            this.getView().showTipNotification(tipMsg, 5000);
            return;
        }

        List<Long> pkList = this.getPks();
        if (pkList.isEmpty()) {
            String tipMsg = ResManager.loadKDString("归档数据为空", "BillArchivePlugin_2", "imc-bdm-formplugin");
            this.getView().showTipNotification(tipMsg, 5000);
            return;
        }

        // The helper's return value is ignored and no message is shown on success.
        if ("archive".equals(type)) {
            BillArchiveHelper.archive(sentityKey, tentityKey, pkList);
        } else if ("revoke".equals(type)) {
            BillArchiveHelper.revoke(sentityKey, tentityKey, pkList);
        }
    }

    /**
     * 获取单据ID集合
     */
    private List<Long> getPks() {
        List<Long> list = new ArrayList<>();
        String billid = (String) this.getModel().getValue("billid");
        if (!StringUtils.isEmpty(billid)) {
            String[] array = null;
            // 含换行符时按行拆分，否则按逗号拆分
            if (billid.indexOf('\n') != -1) {
                array = billid.split("\n");
            } else {
                array = billid.split(",");
            }
            for (String str : array) {
                // An empty or missing billid yields an empty list, which operate reports as no
                // data.
                list.add(BigDecimalUtil.transDecimal(str).longValue());
            }
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When no archive entity is configured, tentity_key keeps its previous value and only a
        // tip is shown.
        if ("sentity_key".equals(e.getProperty().getName())) {
            String tentityKey =
                BillArchiveHelper.getArchiveEntity((String) this.getModel().getValue("sentity_key"));
            if (!StringUtils.isEmpty(tentityKey)) {
                this.getModel().setValue("tentity_key", tentityKey);
            } else {
                String tipMsg = ResManager.loadKDString("未配置归档单据", "BillArchivePlugin_3", "imc-bdm-formplugin");
                this.getView().showTipNotification(tipMsg, 5000);
            }
        }
    }
}
