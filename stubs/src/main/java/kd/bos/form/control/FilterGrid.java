/* Stand-in for the platform's filter grid: the entity it filters, the columns it offers (as EntityTypeUtil makes them)
 * and the rows the user entered (runner: "filter"). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private String entityNumber;
    private List<String> fieldKeys;
    private List<Map<String, Object>> columns;
    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        columns = null;
        changeState("entity", entityNumber);
    }

    public void setFilterFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
        columns = null;
        changeState("fields", fieldKeys);
    }

    /** The columns offered: the keys set, else the entity's header fields (see EntityTypeUtil). */
    public List<Map<String, Object>> getFilterColumns() {
        if (columns != null) {
            return new ArrayList<>(columns);
        }
        List<Map<String, Object>> made = kd.bos.entity.EntityTypeUtil.getInstance()
                .getFilterColumns(EntityMetadataCache.getDataEntityType(entityNumber));
        if (fieldKeys != null) {
            made.removeIf(column -> !fieldKeys.contains(column.get("fieldName")));
        }
        return made;
    }

    /** A value of a basedata column is picked in its F7 list: the listeners' filters apply. */
    private void checkF7(String fieldName, String value) {
        String head = fieldName.split("\\.")[0];
        IDataEntityProperty prop = entityNumber == null || !fieldName.contains(".") ? null
                : EntityMetadataCache.getDataEntityType(entityNumber).getProperty(head);
        if (!(prop instanceof BasedataProp) || f7Listeners.isEmpty()) {
            return;
        }
        String refEntity = ((BasedataProp) prop).getBaseEntityId();
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName, refEntity);
        f7Listeners.forEach(listener -> listener.beforeF7Select(event));
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.add(new kd.bos.orm.query.QFilter(fieldName.substring(head.length() + 1), "=", value));
        if (standin.Store.get().query(refEntity, filters.toArray(new kd.bos.orm.query.QFilter[0])).isEmpty()) {
            throw new IllegalArgumentException(value + " is not among the rows the F7 list of " + head + " offers");
        }
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        this.columns = new ArrayList<>(columns);
        List<String> shown = new ArrayList<>();
        columns.forEach(column -> shown.add(column.get("fieldName") + ":" + column.get("fieldCaption") + ":" + column.get("compareTypes")));
        changeState("columns", shown);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** Shows a filter condition, or no rows for an empty list. */
    public void SetValue(Object value) {
        state.condition = value instanceof FilterCondition ? (FilterCondition) value : new FilterCondition();
        changeState("rows", state.condition.getFilterRow().size());
    }

    /** The user adds a row. */
    public void addRow(String fieldName, String compareType, String value) {
        checkF7(fieldName, value);
        if ((columns != null || fieldKeys != null) && getFilterColumns().stream().noneMatch(column -> fieldName.equals(column.get("fieldName"))
                && ((List<?>) column.get("compareTypes")).contains(compareType))) {
            throw new IllegalArgumentException(fieldName + " " + compareType + " is not among the filter grid's columns");
        }
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.setValue(value);
        state.condition.getFilterRow().add(row);
        changeState("rows", state.condition.getFilterRow().size());
    }

    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }

        public List<SimpleFilterRow> getRows() {
            return condition.getFilterRow();
        }
    }
}
