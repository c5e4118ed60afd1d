/*
 * Drives a form that configures bill archiving by choosing a source entity, a target entity and a
 * backup entity. For each chosen entity it fills a set of combo fields with that entity's
 * properties, and it binds a filter grid to the source entity. The grid is cleared before binding
 * and whenever the source entity changes. After new data is created and after binding, the grid is
 * refilled from the JSON saved in "filter_tag". On save, the grid's filter is written back into
 * "filter_tag" and a chain of checks can cancel the operation.
 */
package kd.imc.bdm.formplugin.archive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.BillArchiveHelper;
import kd.imc.bdm.common.helper.SchemeHelper;

import org.apache.commons.lang3.StringUtils;

public class BillArchiveConfigPlugin extends AbstractFormPlugin {

    /**
     * Keys of the source, target and backup entity reference fields; each field holds a
     * DynamicObject whose "number" is the entity key used for metadata lookups.
     */
    private String skey = "sentity";
    private String tkey = "tentity";
    private String bakEntity = "bak_entity";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String filter = (String) this.getModel().getValue("filter_tag");
        this.loadFilterGrid(this.getEntityKey(this.skey), filter);
    }

    /**
     * The null filter clears the grid here and binds it to the current source entity;
     * afterBindData then restores the saved filter.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 初始化
        this.loadFilterGrid(this.getEntityKey(this.skey), null);
        // The source is loaded before the target, so for combos both fill (org_field, taxno_field)
        // the target entity's items are the ones left in place.
        this.loadcombo(this.skey);
        this.loadcombo(this.tkey);
        this.loadcombo(this.bakEntity);
    }

    @Override
    public void afterBindData(EventObject e) {
        String filter = (String) this.getModel().getValue("filter_tag");
        this.loadFilterGrid(this.getEntityKey(this.skey), filter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // The grid is rebound to the new source entity with its rows cleared rather than restored,
        // since "filter_tag" still holds the old entity's filter.
        if (this.skey.equals(property.getName())) {
            this.loadFilterGrid(this.getEntityKey(this.skey), null);
        }
        if (this.skey.equals(property.getName()) || this.tkey.equals(property.getName())
            || this.bakEntity.equals(property.getName())) {
            // Only the combos belonging to the changed entity field are rebuilt.
            this.loadcombo(property.getName());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equalsIgnoreCase("save", formOperate.getOperateKey())) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
            String filterStr = SchemeHelper.getFilterStr(filterGrid);
            // "filter_tag" is set before the empty check, so even a cancelled save leaves the
            // model holding whatever the grid currently contains.
            this.getModel().setValue("filter_tag", filterStr);
            if (StringUtils.isEmpty(filterStr)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("过滤条件不能为空", "BillArchiveConfigPlugin_3", "imc-bdm-formplugin"));
                args.setCancel(true);
                return;
            }

            String sEntity = this.getEntityKey(this.skey);
            String tEntity = this.getEntityKey(this.tkey);
            String bakentity = this.getEntityKey(this.bakEntity);
            if (StringUtils.isEmpty(sEntity) || StringUtils.isEmpty(tEntity)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("原始单据和历史单据不能为空", "BillArchiveConfigPlugin_4", "imc-bdm-formplugin"));
                args.setCancel(true);
                return;
            }

            // From here on the checks do not return after setCancel, so every failing check still
            // shows its own notification and the later checks still run.
            MainEntityType sEntityType = EntityMetadataCache.getDataEntityType(sEntity);
            MainEntityType tEntityType = EntityMetadataCache.getDataEntityType(tEntity);
            // 源单库和目标单库必须同库
            if (!sEntityType.getDBRouteKey().equals(tEntityType.getDBRouteKey())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("原始单据和历史单据必须在相同分库", "BillArchiveConfigPlugin_1", "imc-bdm-formplugin"));
                args.setCancel(true);
            }
            // Backup settings are required only when the source entity's route key is not "taxc";
            // for a "taxc" source they may stay empty.
            if (!"taxc".equals(sEntityType.getDBRouteKey())) {
                String bak_sentity = (String) this.getModel().getValue("bak_sentity");
                String bak_tentity = (String) this.getModel().getValue("bak_tentity");
                String bak_data = (String) this.getModel().getValue("bak_data");

                if (StringUtils.isEmpty(bakentity) || StringUtils.isEmpty(bak_sentity)
                    || StringUtils.isEmpty(bak_tentity) || StringUtils.isEmpty(bak_data)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("备份单据配置不能为空", "BillArchiveConfigPlugin_2", "imc-bdm-formplugin"));
                    args.setCancel(true);
                }
            }

            // 必须要业务单据字段满足才允许.
            if (!BillArchiveHelper.compare(sEntity, tEntity)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("两个单据字段不一致,不能保存", "BillArchiveConfigPlugin_0", "imc-bdm-formplugin"));
                // The save is cancelled whenever BillArchiveHelper.compare rejects the
                // source/target pair.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Runs the auto task synchronously in the current request context, with null as its second
        // argument.
        if ("test".equals(evt.getItemKey())) {
            BillArchiveAutoTask task = new BillArchiveAutoTask();
            task.execute(RequestContext.get(), null);
        }
    }

    /**
     * Handles three cases: a null filter leaves an empty grid, a blank string leaves only the
     * cleared rows, and any other value is parsed as FilterCondition JSON and set on the grid.
     */
    private void loadFilterGrid(String entity, String filterValue) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        filterGrid.setEntityNumber(entity);
        // 清空原有过滤行
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        filterCondition.getFilterRow().clear();
        // 根据已保存的过滤条件回填
        if (filterValue == null) {
            filterGrid.SetValue(Collections.EMPTY_LIST);
        } else {
            if (StringUtils.isNotBlank(filterValue)) {
                filterCondition = SerializationUtils.fromJsonString(filterValue, FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }
        }
        this.getView().updateView("filtergridap");
    }

    /**
     * Returns the "number" of the entity referenced by the given field, or null while the field is
     * unset.
     */
    private String getEntityKey(String fieldKey) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(fieldKey);
        if (obj != null) {
            return obj.getString("number");
        }
        return null;
    }

    /**
     * Does nothing when the entity field is empty; otherwise one item list is built and the same
     * list is handed to every combo tied to that field.
     */
    private void loadcombo(String property) {
        String billFormId = this.getEntityKey(property);
        if (StringUtils.isEmpty(billFormId)) {
            return;
        }
        // 以单据的非分录属性构建下拉项
        List<ComboItem> comboItems = new ArrayList<>(16);
        MainEntityType sEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        DataEntityPropertyCollection properties = sEntityType.getProperties();
        for (IDataEntityProperty dataproperty : properties) {
            if (dataproperty instanceof EntryProp) {
                continue;
            }
            LocaleString name = dataproperty.getDisplayName();
            // Properties without a display name get no combo item.
            if (name != null) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(dataproperty.getName());
                comboItem.setCaption(name);
                comboItems.add(comboItem);
            }
        }
        if (this.skey.equals(property)) {
            this.setComboItems(comboItems, "date_field");
            this.setComboItems(comboItems, "billno_field");
            this.setComboItems(comboItems, "taxno_field");
            this.setComboItems(comboItems, "org_field");
        }
        if (this.tkey.equals(property)) {
            this.setComboItems(comboItems, "org_field");
            this.setComboItems(comboItems, "month_field");
            this.setComboItems(comboItems, "taxno_field");
        }
        if (this.bakEntity.equals(property)) {
            this.setComboItems(comboItems, "bak_sentity");
            this.setComboItems(comboItems, "bak_tentity");
            this.setComboItems(comboItems, "bak_data");
            this.setComboItems(comboItems, "bak_billno");
            this.setComboItems(comboItems, "bak_batch");
            this.setComboItems(comboItems, "bak_pk");
        }
    }

    /**
     * The current value is read before the items are replaced and written back afterwards, so a
     * saved selection survives the reload; an empty value is left untouched.
     */
    private void setComboItems(List<ComboItem> comboItems, String controlKey) {
        String defaultval = (String) this.getModel().getValue(controlKey);
        ComboEdit control = (ComboEdit) this.getControl(controlKey);
        control.setComboItems(comboItems);
        if (!StringUtils.isEmpty(defaultval)) {
            this.getModel().setValue(controlKey, defaultval);
        }
    }
}
