/*
 * Supports filter schemes by listing the field keys a filter grid may offer and turning the grid's
 * condition into JSON. It also turns that JSON back into a FilterCondition, or into a QFilter on a
 * given entity. A thread-local slot carries one scheme JSON from setLocal to a later getLocal or
 * getFilterByLocal on the same thread, and that read clears it.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;

/**
 * 过滤方案
 */
public class SchemeHelper {
    /**
     * Per thread, so a value set on one thread is never seen on another, and after one read a
     * second read returns null until setLocal runs again.
     */
    private static final ThreadLocal<String> LOCAL = new ThreadLocal<>();

    /**
     * 过滤方案可选的原始单据字段
     */
    private static final List<String> FIELD_KEYS = Collections.unmodifiableList(
            Arrays.asList("billno", "buyername", "buyertaxno", "invoiceamount", "orgid.number"));

    private static final List<String> BUYER_FIELD_KEYS = Collections.unmodifiableList(
            Arrays.asList("buyername", "buyertaxno"));

    /**
     * 暂存过滤方案(打开页面至绑定数据之间使用)
     */
    public static void setLocal(String filter) {
        LOCAL.set(filter);
    }

    /**
     * 取出暂存的过滤方案，取后清除
     */
    public static String getLocal() {
        String filter = LOCAL.get();
        LOCAL.remove();
        return filter;
    }

    /**
     * 暂存的过滤方案转为过滤条件，取后清除；无则为空
     */
    public static FilterCondition getFilterByLocal() {
        String filter = getLocal();
        // Null and the empty string both give null rather than a parse error.
        return filter == null || filter.isEmpty() ? null : SerializationUtils.fromJsonString(filter, FilterCondition.class);
    }

    public static List<String> getFieldKeys() {
        // Returns a mutable copy so callers can add keys without touching the shared unmodifiable
        // list.
        return new ArrayList<>(FIELD_KEYS);
    }

    /**
     * 过滤方案可选的购方字段
     */
    public static List<String> getBuyerFieldKeys() {
        return new ArrayList<>(BUYER_FIELD_KEYS);
    }

    /**
     * 补充通用的原始单据字段(已有的不重复)
     */
    public static void addFields(List<String> fieldKeys) {
        // Appends in FIELD_KEYS order, e.g. [billno, x] becomes [billno, x, buyername, buyertaxno,
        // invoiceamount, orgid.number]; keys already present, even repeated ones, are left as they
        // are.
        FIELD_KEYS.stream().filter(key -> !fieldKeys.contains(key)).forEach(fieldKeys::add);
    }

    /**
     * 过滤表格绑定实体与可选字段
     */
    public static void initializeFilterGrid(FilterGrid filterGrid, List<String> fieldKeys, String entityNumber) {
        filterGrid.setEntityNumber(entityNumber);
        filterGrid.setFilterFieldKeys(fieldKeys);
    }

    /**
     * 过滤方案(JSON)转为实体上的查询条件，无条件时为 null
     */
    public static QFilter getQFilerByTag(String filterJson, String entityNumber) {
        if (filterJson == null || filterJson.isEmpty()) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                SerializationUtils.fromJsonString(filterJson, FilterCondition.class));
        // Must run before getQFilter, which returns the filter built here.
        builder.buildFilter();
        return builder.getQFilter();
    }

    /**
     * 过滤表格的条件(JSON)，无过滤行时为空串
     */
    public static String getFilterStr(FilterGrid filterGrid) {
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // Returning an empty string for a grid with no rows makes getQFilerByTag return null for
        // the same state.
        if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
            return "";
        }
        return SerializationUtils.toJsonString(filterCondition);
    }
}
