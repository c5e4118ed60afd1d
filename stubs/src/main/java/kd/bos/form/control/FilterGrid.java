/* Stand-in for the platform's filter grid: the entity it filters and the rows the user entered (runner: "filter"). */
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        changeState("entity", entityNumber);
    }

    public void setFilterFieldKeys(List<String> fieldKeys) {
        changeState("fields", fieldKeys);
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
