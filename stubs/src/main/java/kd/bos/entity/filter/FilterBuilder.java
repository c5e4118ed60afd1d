/* Stand-in for the platform's filter builder: turns a filter grid's rows into a QFilter on the entity's fields. */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            IDataEntityProperty property = entityType.getProperty(row.getFieldName());
            Object value = property instanceof FieldProp && row.getValue() != null
                    ? ((FieldProp) property).convert(row.getValue()) : row.getValue();
            QFilter next = new QFilter(row.getFieldName(), row.getCompareType(), value);
            qFilter = qFilter == null ? next : "or".equals(row.getLogic()) ? qFilter.or(next) : qFilter.and(next);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
