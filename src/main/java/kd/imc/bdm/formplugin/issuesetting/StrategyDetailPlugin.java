/*
 * Drives a detail form that creates or edits one "bdm_drawer_strategy" record, which holds name,
 * number, applicable organisations, a priority and the drawer, payee and reviewer choices plus an
 * optional filter condition. When the form opens, afterCreateNewData either loads an existing
 * record into the model (when an "id" custom parameter is passed) or fills in a generated number
 * and the creator. The filter grid is prepared in beforeBindData and filled in afterBindData from
 * the JSON that editStrategy stores through SchemeHelper. Clicking save on the toolbar validates
 * every field inside a per-organisation distributed lock, rebuilds the organisation rows and
 * persists the record.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.DrawerStrategyEnum;
import kd.imc.bdm.common.enums.PayeeStrategyEnum;
import kd.imc.bdm.common.enums.ReviewerStrategyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 开票策略的详情页插件
 */
public class StrategyDetailPlugin extends AbstractFormPlugin {
    /**
     * Model field keys read and written on this form; the drawer, payee and reviewer groups each
     * have a mode field, an appointed-person field and a free-text field.
     */
    private String KEY_NAME = "name";
    private String KEY_NUMBER = "number";
    private String KEY_CREATOR = "creator";
    private String KEY_ORGS = "orgs";
    private String KEY_PRIORITY = "priority";
    private String KEY_DRAWERSTRATEGY = "drawerstrategy";
    private String KEY_APPOINTDRAWER = "appointdrawer";
    private String KEY_DRAWER_EDIT = "draweredit";
    private String KEY_PAYEE = "payee";
    private String KEY_APPOINTPAYEE = "appointpayee";
    private String KEY_PAYEE_EDIT = "payeeedit";
    private String KEY_REVIEWER = "reviewer";
    private String KEY_APPOINTREVIEWER = "appointreviewer";
    private String KEY_REVIEWER_EDIT = "revieweredit";

    private static final Log LOGGER = LogFactory.getLog(StrategyDetailPlugin.class);
    /**
     * Page-cache key; any non-blank value under it marks the form as editing an existing record,
     * which save uses to choose the edit or the new permission.
     */
    private static final String EDIT = "EDIT";

    @Override
    public void registerListener(EventObject e) {
        // Routes clicks on the "toolbarap" toolbar to itemClick; only the "save" and "exit" items
        // have an effect there.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The grid's selectable fields come from SchemeHelper and are bound to the
        // "sim_original_bill" entity, so saved filter conditions refer to that entity's fields.
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        List<String> fieldKeys = SchemeHelper.getFieldKeys();
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "save":
                this.save();
                break;
            case "exit":
                getView().close();
                break;
            default:
                break;
        }
    }

    private void save() {
        // 新增和修改权限应分开
        if (StringUtils.isNotBlank(this.getPageCache().get(EDIT))) {
            PermissionHelper.checkPermission("bdm", "bdm_drawer_strategy", ImcPermItemEnum.ITEM_EDIT);
        } else {
            PermissionHelper.checkPermission("bdm", "bdm_drawer_strategy", ImcPermItemEnum.ITEM_NEW);
        }
        // The lock is scoped to the current request's organisation, so two saves from the same
        // organisation run one at a time and the number and priority checks below see each other's
        // results.
        String lockKey = "DrawerStrategy" + RequestContext.get().getOrgId();

        try (DLock lock = DLock.create(lockKey)) {
            // If the lock cannot be taken within 10000, a KDBizException is thrown and shown by
            // the catch below as a tip notification.
            if (!lock.tryLock(10000)) {
                throw new KDBizException(ResManager.loadKDString("保存失败，请稍后再试", "StrategyDetailPlugin_0", "imc-bdm-formplugin"));
            }
            Object number = this.getModel().getValue(KEY_NUMBER);
            DynamicObject strategy;
            Object pk = this.getModel().getValue("pk");
            // A "pk" of "0" marks a record not yet saved; a saved one is reloaded so unchanged
            // fields keep their stored values.
            if (!"0".equalsIgnoreCase(String.valueOf(pk))) {
                strategy = BusinessDataServiceHelper.loadSingle(pk, "bdm_drawer_strategy");
            } else {
                strategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
                strategy.set("creator", RequestContext.get().getUserId());
                strategy.set("createtime", new Date());
            }
            Object name = this.getModel().getValue(KEY_NAME);
            String tipMsg = ResManager.loadKDString("策略名称", "StrategyDetailPlugin_23", "imc-bdm-formplugin");
            checkEmpty(name, tipMsg);
            strategy.set("name", name);

            strategy.set("number", number);
            QFilter filter = new QFilter("number", "=", number);


            // Only new records are checked for a duplicate number; an existing record's number
            // field is disabled only for new records, but the value is written back as loaded from
            // the model.
            if ("0".equalsIgnoreCase(String.valueOf(pk))) {
                boolean exists = QueryServiceHelper.exists("bdm_drawer_strategy", filter.toArray());
                if (exists) {
                    throw new KDBizException(ResManager.loadKDString("当前方案编码已存在。", "StrategyDetailPlugin_2", "imc-bdm-formplugin"));
                }
            }
            // Filled by dealOrgs with organisation primary key to organisation object, then used
            // by checkOrgsRepeatPriority both to test for conflicts and to name the clashing
            // organisation.
            HashMap<Object, Object> orgMap = new HashMap<>();
            //适用组织
            DynamicObjectCollection itemsNew = dealOrgs(orgMap);
            //优先级
            Object priority = this.getModel().getValue(KEY_PRIORITY);
            String tipMsg2 = ResManager.loadKDString("优先级", "StrategyDetailPlugin_24", "imc-bdm-formplugin");
            // If the priority arrives as an Integer, checkEmpty also rejects values outside 0 to
            // 9.
            checkEmpty(priority, tipMsg2);
            strategy.set("priority", priority);
            //开票人
            Object drawerStrategy = this.getModel().getValue(KEY_DRAWERSTRATEGY);
            dealDrawer(strategy, drawerStrategy);
            //收款人
            Object payee = this.getModel().getValue(KEY_PAYEE);
            dealPayee(strategy, payee);
            //复核人
            Object reviewer = this.getModel().getValue(KEY_REVIEWER);
            dealReviewer(strategy, reviewer);
            //过滤条件
            dealFilter(strategy);

            // Stores the three mode codes joined by commas; editStrategy splits this only when the
            // string is five characters long, so each code is expected to be a single character,
            // e.g. "1,2,3" is read back as characters 0, 2 and 4.
            String strategyStr = String.format("%s,%s,%s", drawerStrategy, payee, reviewer);
            strategy.set("drawerstrategy", strategyStr);
            //判断适用组织下面相同优先级的策略是否存在
            checkOrgsRepeatPriority(number, orgMap, priority);
            //保存
            Object pkValue = strategy.getPkValue();
            // Existing organisation rows are deleted from the database by their primary keys
            // before new rows are added, so a save replaces the whole organisation list instead of
            // merging it.
            if (pkValue != null && !Objects.equals(pkValue, 0L)) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, "bdm_drawer_strategy");
                DynamicObjectCollection collection = obj.getDynamicObjectCollection("item");
                DeleteServiceHelper.delete(collection.getDynamicObjectType(), collection.stream().map(DataEntityBase::getPkValue).toArray());
            }
            DynamicObjectCollection dynamicObjectCollection = strategy.getDynamicObjectCollection("item");
            dynamicObjectCollection.clear();
            // Each selected organisation becomes one "item" row whose "useorg" is the
            // organisation's primary key; the order follows the multi-select value.
            for (DynamicObject object : itemsNew) {
                DynamicObject item = dynamicObjectCollection.addNew();
                DynamicObject sysOrg = object.getDynamicObject("fbasedataid");
                item.set("useorg", sysOrg.getPkValue());
            }
            DynamicObject result = (DynamicObject) ImcSaveServiceHelper.save(strategy);
            // Writing the saved key back into "pk" makes a second save on the same form take the
            // update path instead of creating another record.
            this.getModel().setValue("pk", result.getPkValue());
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "StrategyDetailPlugin_4", "imc-bdm-formplugin"), 3000);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage(), 3000);
        } catch (MsgException e) {
            this.getView().showErrorNotification(e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("strategySaveError:" + e.getMessage(),e);
            this.getView().showErrorNotification(ResManager.loadKDString("保存策略失败，请稍后再试", "StrategyDetailPlugin_5", "imc-bdm-formplugin"));
        }
    }

    /**
     * 判断适用组织下是否已存在相同优先级的其他策略，存在则抛出异常
     */
    private void checkOrgsRepeatPriority(Object number, HashMap<Object, Object> orgMap, Object priority) {
        // The priority is parsed from its string form, so a value that is not an integer makes
        // Integer.parseInt throw, which save reports through its generic error branch.
        QFilter allFilter = new QFilter("priority", "=", Integer.parseInt(String.valueOf(priority)));
        // Records are excluded from the conflict search by number, not by primary key, so the
        // record being saved never clashes with its own stored rows.
        allFilter = allFilter.and("number", "!=", number);
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_drawer_strategy", PropertieUtil.getAllPropertiesSplitByComma("bdm_drawer_strategy", true), allFilter.toArray());
        // Example: saving priority 3 for organisations A and B fails if any other strategy with
        // priority 3 has an "item" row whose useorg is A or B; the first match found stops the
        // loop.
        for (DynamicObject object : array) {
            DynamicObjectCollection items = object.getDynamicObjectCollection("item");
            for (DynamicObject item : items) {
                DynamicObject org = item.getDynamicObject("useorg");
                // Rows with no organisation are skipped and never count as a conflict.
                if (null == org) {
                    continue;
                }
                Object orgPk = org.getPkValue();
                if (orgMap.containsKey(orgPk)) {
                    throw new MsgException(String.format(ResManager.loadKDString("组织%1$s已经存在优先级为%2$s的开票人策略", "StrategyDetailPlugin_22", "imc-bdm-formplugin"),
                            ((DynamicObject) orgMap.get(orgPk)).getString("name"), priority));
                }
            }
        }
    }

    private void dealFilter(DynamicObject strategy) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // A condition with no filter rows is treated the same as no condition and stored as an
        // empty string.
        if (filterCondition != null && filterCondition.getFilterRow().size()>0) {
            String filterStr = SerializationUtils.toJsonString(filterCondition);
            // The condition is built against the grid's entity type before its JSON is stored, so
            // an exception raised while building reaches save's catch blocks and nothing is saved.
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber()), filterCondition);
            builder.buildFilter();
            strategy.set("filter_tag", filterStr);
        } else {
            strategy.set("filter_tag", "");
        }
    }

    private void dealReviewer(DynamicObject strategy, Object reviewer) {
        String tipMsg2 = ResManager.loadKDString("复核人", "StrategyDetailPlugin_25", "imc-bdm-formplugin");
        checkEmpty(reviewer, tipMsg2);
        // In appointed mode a null selection sets neither field, so the values already on the
        // record stay as loaded.
        if (ReviewerStrategyEnum.APPOINT_REVIEWER.getCode().equals(reviewer)) {
            DynamicObject appointReviewer = (DynamicObject) this.getModel().getValue(KEY_APPOINTREVIEWER);
            if (appointReviewer != null) {
                strategy.set("reviewerid", appointReviewer);
                strategy.set("reviewer", appointReviewer.getString("name"));
            }
        } else if (ReviewerStrategyEnum.PERSON_EDIT.getCode().equals(reviewer)) {
            String reviewerEdit = (String) this.getModel().getValue(KEY_REVIEWER_EDIT);
            String tipMsg = ResManager.loadKDString("手工录入复核人", "StrategyDetailPlugin_26", "imc-bdm-formplugin");
            // The typed reviewer name is limited to 20 by GBKUtils; "reviewerid" is left unchanged
            // in this mode.
            GBKUtils.checkLength(reviewerEdit, tipMsg, 20);
            strategy.set("reviewer", reviewerEdit);
        } else {
            // Any other mode clears both the reviewer link (0) and the reviewer name.
            strategy.set("reviewerid", 0);
            strategy.set("reviewer", "");
        }
    }

    private void dealPayee(DynamicObject strategy, Object payee) {
        String tipMsg = ResManager.loadKDString("收款人", "StrategyDetailPlugin_27", "imc-bdm-formplugin");
        checkEmpty(payee, tipMsg);
        // Same three-way branching as dealReviewer: appointed person, typed name with a 20 limit,
        // or cleared.
        if (PayeeStrategyEnum.APPOINT_PAYEE.getCode().equals(payee)) {
            DynamicObject appointPayee = (DynamicObject) this.getModel().getValue(KEY_APPOINTPAYEE);
            if (appointPayee != null) {
                strategy.set("payeeid", appointPayee);
                strategy.set("payee", appointPayee.getString("name"));
            }
        } else if (PayeeStrategyEnum.PERSON_EDIT.getCode().equals(payee)) {
            String payeeEdit = (String) this.getModel().getValue(KEY_PAYEE_EDIT);
            String tipMsg2 = ResManager.loadKDString("手工录入收款人", "StrategyDetailPlugin_28", "imc-bdm-formplugin");
            GBKUtils.checkLength(payeeEdit, tipMsg2, 20);
            strategy.set("payee", payeeEdit);
        } else {
            strategy.set("payeeid", 0);
            strategy.set("payee", "");
        }
    }

    private void dealDrawer(DynamicObject strategy, Object drawerStrategy) {
        String tipMsg2 = ResManager.loadKDString("开票人", "StrategyDetailPlugin_29", "imc-bdm-formplugin");
        checkEmpty(drawerStrategy, tipMsg2);
        // Unlike payee and reviewer, the appointed drawer must be present: checkEmpty throws on
        // null before the cast below.
        if (DrawerStrategyEnum.APPOINT_DRAWER.getCode().equals(drawerStrategy)) {
            Object appointDrawer = this.getModel().getValue(KEY_APPOINTDRAWER);
            String tipMsg = ResManager.loadKDString("指定开票人", "StrategyDetailPlugin_30", "imc-bdm-formplugin");
            checkEmpty(appointDrawer, tipMsg);
            strategy.set("DRAWERID", appointDrawer);
            // The record stores both the person link in "DRAWERID" and that person's name in
            // "drawer".
            appointDrawer = ((DynamicObject) appointDrawer).getString("name");
            strategy.set("drawer", appointDrawer);
        } else if (DrawerStrategyEnum.PERSON_EDIT.getCode().equals(drawerStrategy)) {
            Object drawerEdit = this.getModel().getValue(KEY_DRAWER_EDIT);
            String tipMsg = ResManager.loadKDString("手工录入开票人", "StrategyDetailPlugin_31", "imc-bdm-formplugin");
            checkEmpty(drawerEdit, tipMsg);
            // The typed drawer name may be up to 50 by GBKUtils, longer than the 20 allowed for
            // payee and reviewer.
            GBKUtils.checkLength(drawerEdit.toString(), tipMsg, 50);
            strategy.set("drawer", drawerEdit);
        } else {
            // Any other drawer mode clears both the link (0) and the name.
            strategy.set("DRAWERID", 0);
            strategy.set("drawer", "");
        }
    }

    private DynamicObjectCollection dealOrgs(HashMap<Object, Object> orgMap) {
        Object orgs = this.getModel().getValue(KEY_ORGS);
        String tipMsg = ResManager.loadKDString("适用组织", "StrategyDetailPlugin_32", "imc-bdm-formplugin");
        // An empty organisation selection is rejected through checkEmpty's
        // MulBasedataDynamicObjectCollection branch.
        checkEmpty(orgs, tipMsg);
        DynamicObjectCollection orgCollections = (DynamicObjectCollection) orgs;
        for (DynamicObject org : orgCollections) {
            // Each multi-select row wraps the actual organisation under "fbasedataid"; the map key
            // is that organisation's primary key, so a duplicate organisation just overwrites one
            // entry.
            DynamicObject sysOrg = org.getDynamicObject("fbasedataid");
            orgMap.put(sysOrg.getPkValue(), sysOrg);
        }
        return orgCollections;
    }

    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object id = parameter.getCustomParams().get("id");
        if (null != id) {
            // The marker is put into the view's page cache, which save later reads through
            // this.getPageCache().
            this.getView().getPageCache().put(EDIT, EDIT);
            editStrategy(id);
        } else {
            newStrategy();
        }
    }

    private void editStrategy(Object id) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(id, "bdm_drawer_strategy");
        this.getModel().setValue("number", strategy.get("number"));
        this.getModel().setValue("name", strategy.get("name"));
        this.getModel().setValue("creator", strategy.get("creator"));
        DynamicObjectCollection collection = strategy.getDynamicObjectCollection("item");
        DynamicObjectCollection orgCollection = new DynamicObjectCollection();
        int rowIndex = 0;
        // Rebuilds the multi-select value from the stored "item" rows, one entry per row's
        // "useorg", in the stored order.
        for (DynamicObject object : collection) {
            orgCollection.add(rowIndex++, object.getDynamicObject("useorg"));
        }
        this.getModel().setValue("orgs", orgCollection);
        this.getModel().setValue("priority", strategy.get("priority"));
        this.getModel().setValue("pk", strategy.getPkValue());
        String strategyStr = strategy.getString("drawerstrategy");
        // The mode fields and person fields are restored only when the stored string has exactly
        // five characters; otherwise they keep the form's defaults.
        if (strategyStr.length() == 5) {
            // Characters 0, 2 and 4 are the drawer, payee and reviewer mode codes; characters 1
            // and 3 are the commas written by save.
            this.getModel().setValue("drawerstrategy", new String(new char[]{strategyStr.charAt(0)}));
            this.getModel().setValue("appointdrawer", strategy.get("DRAWERID"));
            this.getModel().setValue(KEY_DRAWER_EDIT, strategy.getString("drawer"));

            this.getModel().setValue("payee", new String(new char[]{strategyStr.charAt(2)}));
            this.getModel().setValue("appointpayee", strategy.get("payeeid"));
            this.getModel().setValue(KEY_PAYEE_EDIT, strategy.getString("payee"));

            this.getModel().setValue("reviewer", new String(new char[]{strategyStr.charAt(4)}));
            this.getModel().setValue("appointreviewer", strategy.get("reviewerid"));
            this.getModel().setValue(KEY_REVIEWER_EDIT, strategy.getString("reviewer"));
        }
        String filter = strategy.getString("filter_tag");
        // Hands the stored filter JSON to SchemeHelper so afterBindData, which runs after this
        // data is created, can restore it into the grid.
        SchemeHelper.setLocal(filter);
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        FilterCondition filterCondition = null;
        // Reads the JSON stored by editStrategy; a blank string leaves the grid without a
        // condition.
        String s = SchemeHelper.getLocal();
        if (StringUtils.isNotBlank(s)) {
            filterCondition = SerializationUtils.fromJsonString(s, FilterCondition.class);
        }
        //设置过滤方案
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }

    private void newStrategy() {
        // A generated number is "No" followed by the current time as 14 digits (yyyyMMddHHmmss),
        // so two forms opened within the same second get the same number and the later save fails
        // the duplicate check.
        if (StringUtils.isBlank(this.getModel().getValue(KEY_NUMBER))) {
            String format = DateUtils.format(new Date(), "yyyyMMddHHmmss");
            String number = "No" + format;
            this.getModel().setValue(KEY_NUMBER, number);
        }
        if (StringUtils.isBlank(this.getModel().getValue(KEY_CREATOR))) {
            this.getModel().setValue(KEY_CREATOR, RequestContext.get().getUserId());
        }
        // Number and creator are locked only for new records; editStrategy does not disable them.
        this.getView().setEnable(false, KEY_NUMBER, KEY_CREATOR);
    }

    /**
     * Throws KDBizException naming the field when the value is a blank String, null, or an empty
     * multi-select collection; any other non-null value, such as a DynamicObject, passes.
     */
    private void checkEmpty(Object value, String name) {
        if (value instanceof String && StringUtils.isBlank(value)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s必填", "StrategyDetailPlugin_19", "imc-bdm-formplugin"), name));
        } else if (value instanceof Integer && ((int) value < 0 || (int) value >= 10)) {
            throw new KDBizException(ResManager.loadKDString("优先级必须为0到9之间的整数", "StrategyDetailPlugin_20", "imc-bdm-formplugin"));
        } else if (null == value) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s必填", "StrategyDetailPlugin_19", "imc-bdm-formplugin"), name));
        } else if (value instanceof MulBasedataDynamicObjectCollection && ((MulBasedataDynamicObjectCollection) value).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s必填", "StrategyDetailPlugin_19", "imc-bdm-formplugin"), name));
        }
    }
}
