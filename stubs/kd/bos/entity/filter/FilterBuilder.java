// Stand-in for the host platform (kd.bos entity filters): turns a filter condition on an entity into a QFilter.
// A row on a field the entity does not have fails.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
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
            String field = row.getFieldName();
            String head = field == null ? "" : field.split("\\.")[0];
            if (!"id".equals(head) && !entityType.getAllFields().containsKey(head)) {
                throw new KDBizException("Field " + field + " not found in " + entityType.getName());
            }
            QFilter rowFilter = new QFilter(field, row.getCompareType(), row.getValue());
            if (qFilter == null) {
                qFilter = rowFilter;
            } else {
                qFilter = "or".equalsIgnoreCase(row.getLogic()) ? qFilter.or(rowFilter) : qFilter.and(rowFilter);
            }
        }
    }

    /** The filter built, or null for a condition without rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
