/*
 * Scheduled job that moves bill records from a source entity to a target entity, one configuration
 * and one day at a time. execute takes a cluster lock and walks every active configuration;
 * doBusiness turns each configuration's saved filter into a query and steps day by day from its
 * last archived date up to a cutoff; archive pulls pages of matching ids and hands them to
 * BillArchiveHelper until none remain. Progress is saved after each finished day, and a
 * configuration whose status leaves "1" stops the run at the next page.
 */
package kd.imc.bdm.formplugin.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.BillArchiveHelper;
import kd.imc.bdm.common.util.DateUtils;

public class BillArchiveAutoTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BillArchiveAutoTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("定时归档开始");
        // If another node holds the lock, this run does nothing and leaves all configurations for
        // the next schedule.
        try (DLock lock = DLock.create("BillArchiveAutoTask", "BillArchiveAutoTask")) {
            if (lock.tryLock()) {
                List<Long> configList = getConfigId();
                for (Long id : configList) {
                    doBusiness(id);
                }
            }
        }
        logger.info("定时归档结束");
    }

    private void doBusiness(Long pk) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_bill_archive_config");
            // A configuration without last_date is skipped entirely, so a start date must be set
            // before it is archived.
            Date startDate = DateUtils.trunc(obj.getDate("last_date"));
            if (startDate == null) {
                return;
            }
            String filterStr = obj.getString("filter_tag");
            String dateField = obj.getString("date_field");
            String sentity = obj.getDynamicObject("sentity").getString("number");
            String tentity = obj.getDynamicObject("tentity").getString("number");
            int deadlineDay = obj.getInt("deadline_day");
            int pageSize = obj.getInt("page_size");
            if (StringUtils.isEmpty(filterStr)) {
                logger.info("过滤条件为空{},{}", sentity, tentity);
                return;
            }
            // Archiving is refused when the source and target structures differ, per
            // BillArchiveHelper.compare.
            if (!BillArchiveHelper.compare(sentity, tentity)) {
                logger.info("定时归档,单据结构不一致，不归档{},{}", sentity, tentity);
                return;
            }
            long start = System.currentTimeMillis();
            logger.info("定时归档,开始{},{}", sentity, tentity);
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(sentity), filterCondition);
            builder.buildFilter();
            QFilter qFilter = builder.getQFilter();

            // deadline_day keeps recent data out: with deadline_day 3 the cutoff is three days
            // before now, and a day is processed only while its start is at or before that cutoff.
            Date maxDate = DateUtils.addDay(new Date(),0 - deadlineDay);
            Date endDate = null;
            while (startDate.compareTo(maxDate) <= 0) {
                endDate = DateUtils.addDay(startDate,1);
                QFilter dateFilter = new QFilter(dateField,">=", startDate);
                dateFilter = dateFilter.and(new QFilter(dateField,"<",endDate));
                int result = archive(pk, qFilter, dateFilter,sentity, tentity, dateField, pageSize);
                // archive returns -100 only when the configuration was stopped; breaking here
                // skips updateDate, so that day is redone on the next run.
                if (result < -10) {
                    break;
                }
                logger.info("定时归档,处理结束{},{},{},{}", sentity, tentity, DateUtils.format(startDate), result);
                // Stores the start of the finished day, not endDate, so the next run begins with
                // this same day again before moving on.
                updateDate(pk,startDate);
                startDate =  endDate;
            }
            logger.info("定时归档,结束{},{},{}", sentity, tentity,System.currentTimeMillis() - start);
        } catch (Exception e) {
            logger.error("定时归档失败", e);
        }
    }

    private void updateDate(Long pk, Date date) {
        // Runs in its own new transaction so each day's progress is committed independently; the
        // record is reloaded so the save starts from its current stored state.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_bill_archive_config");
                obj.set("last_date", date);
                SaveServiceHelper.save(new DynamicObject[]{obj});
            } catch (Throwable e) {
                txHandle.markRollback();
                // After marking the rollback the error is rethrown, which ends the current
                // configuration through the catch in doBusiness.
                throw e;
            }
        }
    }

    /**
     * Returns the total archived for the day, or -100 if stopped. The loop ends only when the
     * query returns no ids, so it relies on each BillArchiveHelper.archive call making those
     * records stop matching the filters.
     */
    private int archive(Long configId, QFilter qFilter, QFilter dateFilter, String sentity, String tentity, String orderBy, int top) {
        int count = 0;
        while (true) {
            // Status is rechecked before every page, so switching a configuration off takes effect
            // within one page of pageSize records.
            if(!isContinue(configId)){
                logger.info("定时归档,配置状态被修改,主动停止{},{},已经处理{}",sentity, tentity,count);
                return -100;
            }
            List<Long> list = queryList(qFilter,dateFilter, sentity,orderBy, top);
            if (list.isEmpty()) {
                break;
            }
            count += BillArchiveHelper.archive(sentity, tentity, list);
        }
        return count;
    }

    private boolean isContinue(Long configId) {
        QFilter qFilter = new QFilter("id","=",configId);
        DynamicObject obj = QueryServiceHelper.queryOne("bdm_bill_archive_config","status",qFilter.toArray());
        // A deleted configuration also returns false and stops archiving.
        return obj != null && "1".equals(obj.getString("status"));
    }

    private List<Long> queryList(QFilter qFilter, QFilter dateFilter, String entity, String orderBy, int top) {
        // Fetches at most top ids (page_size), ordered by the date field passed as orderBy.
        DynamicObjectCollection collect = QueryServiceHelper.query(entity, "id", new QFilter[]{dateFilter, qFilter}, orderBy, top);
        List<Long> list = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            list.add(obj.getLong("id"));
        }
        return list;
    }

    private List<Long> getConfigId() {
        QFilter filter = new QFilter("status", "=", "1");
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_bill_archive_config", "id", filter.toArray());
        List<Long> list = new ArrayList<>(8);
        for (DynamicObject obj : collect) {
            list.add(obj.getLong("id"));
        }
        return list;
    }
}
