/*
 * Moves bills between an original entity and its archive entity, and records which months of data
 * have been archived. The two entities must share field names and property types. archive and
 * revoke both delegate to move. move loads the chosen bills with every property, builds objects of
 * the other entity that keep the same primary keys, then saves them and deletes the originals in
 * one new transaction. archive also stamps a month taken from a configured date field, then adds a
 * bdm_bill_archive_month row for each month not yet recorded.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 单据归档：在字段一致的原始单据与归档单据之间搬移数据(含分录)，记录归档数据月份
 */
public class BillArchiveHelper {
    private static final Log LOGGER = LogFactory.getLog(BillArchiveHelper.class);

    /**
     * 原始单据的每个字段(含分录字段)在归档单据中同名同类型
     */
    public static boolean compare(String sEntity, String tEntity) {
        return covers(EntityMetadataCache.getDataEntityType(sEntity), EntityMetadataCache.getDataEntityType(tEntity));
    }

    /**
     * Checks one direction only: every source property must exist in target with the same property
     * class, and extra target properties are allowed. Entry properties recurse into their row
     * types; other properties must also match in FieldProp kind.
     */
    private static boolean covers(DynamicObjectType source, DynamicObjectType target) {
        for (IDataEntityProperty property : source.getProperties()) {
            IDataEntityProperty other = target.getProperty(property.getName());
            if (other == null || !other.getClass().equals(property.getClass())) {
                return false;
            }
            if (property instanceof EntryProp) {
                if (!covers(((EntryProp) property).getDynamicCollectionItemPropertyType(),
                        ((EntryProp) other).getDynamicCollectionItemPropertyType())) {
                    return false;
                }
            } else if (!((FieldProp) property).getKind().equals(((FieldProp) other).getKind())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 归档：原始单据移入归档单据，返回移动的单据数
     */
    public static int archive(String sEntity, String tEntity, List<Long> ids) {
        DynamicObject config = getConfig(sEntity, tEntity);
        // Without an enabled config both fields stay null, so the filler sets no month and no
        // month rows are written.
        String dateField = config == null ? null : config.getString("date_field");
        String monthField = config == null ? null : config.getString("month_field");
        // Collects each distinct month once, in first-seen order; two bills from the same month
        // produce a single month row.
        Set<String> months = new LinkedHashSet<>();
        int count = move(sEntity, tEntity, ids, (source, target) -> {
            if (dateField != null && !dateField.isEmpty() && monthField != null && !monthField.isEmpty()) {
                String month = DateUtils.format(source.getDate(dateField), "yyyy-MM");
                target.set(monthField, month);
                months.add(month);
            }
        });
        // Runs after move has committed and outside its transaction, so a failure here leaves the
        // bills archived without their month row.
        for (String month : months) {
            QFilter filter = new QFilter("tentity", "=", tEntity).and("data_month", "=", month);
            if (!QueryServiceHelper.exists("bdm_bill_archive_month", filter.toArray())) {
                DynamicObject dataMonth = BusinessDataServiceHelper.newDynamicObject("bdm_bill_archive_month");
                dataMonth.set("tentity", tEntity);
                dataMonth.set("data_month", month);
                SaveServiceHelper.save(new DynamicObject[]{dataMonth});
            }
        }
        return count;
    }

    /**
     * 取消归档：归档单据移回原始单据，返回移动的单据数
     */
    public static int revoke(String sEntity, String tEntity, List<Long> ids) {
        // Source and target are swapped and the filler does nothing, so month rows written by
        // archive stay in place.
        return move(tEntity, sEntity, ids, (source, target) -> {
        });
    }

    private interface Filler {
        void fill(DynamicObject source, DynamicObject target);
    }

    private static int move(String from, String to, List<Long> ids, Filler filler) {
        // Null or empty ids return 0 before any load or transaction.
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(from, PropertieUtil.getAllPropertiesSplitByComma(from, true),
                new QFilter("id", "in", ids).toArray());
        List<DynamicObject> targets = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(to);
            copy(source, target);
            filler.fill(source, target);
            targets.add(target);
        }
        // Save and delete share a new transaction; if either throws, it is marked for rollback and
        // the exception is rethrown, so a failure in either step undoes both.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
                DeleteServiceHelper.delete(from, new QFilter("id", "in", ids).toArray());
            } catch (RuntimeException e) {
                tx.markRollback();
                LOGGER.error("单据归档失败", e);
                throw e;
            }
        }
        LOGGER.info("单据归档 {} -> {}：{}条", from, to, sources.length);
        // Counts the bills actually loaded, so ids that match no record are not counted.
        return sources.length;
    }

    /**
     * 同名字段逐一复制，主键不变
     */
    private static void copy(DynamicObject source, DynamicObject target) {
        // Reuses the source primary key so the moved bill keeps its id; entry rows pass through
        // here too and keep their row ids.
        target.set("id", source.getPkValue());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            // Fields the target lacks are skipped, so their values are not carried over before the
            // source is deleted.
            if (target.getDynamicObjectType().getProperty(property.getName()) == null) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(property.getName());
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(property.getName())) {
                    // Each source row becomes a new row appended to the target entry and is copied
                    // recursively.
                    copy(sourceRow, targetRows.addNew());
                }
            } else {
                target.set(property.getName(), source.get(property.getName()));
            }
        }
    }

    /**
     * 原始单据启用的归档配置中的归档单据
     */
    public static String getArchiveEntity(String sEntity) {
        // Only configs with status 1 count; without one the result is null.
        DynamicObject config = QueryServiceHelper.queryOne("bdm_bill_archive_config", "tentity",
                new QFilter("sentity", "=", sEntity).and("status", "=", "1").toArray());
        return config == null ? null : config.getString("tentity");
    }

    private static DynamicObject getConfig(String sEntity, String tEntity) {
        return QueryServiceHelper.queryOne("bdm_bill_archive_config", "date_field,month_field",
                new QFilter("sentity", "=", sEntity).and("tentity", "=", tEntity).and("status", "=", "1").toArray());
    }
}
