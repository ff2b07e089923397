// Stand-in for the host platform's class of this name: turns a FilterCondition on an entity into one QFilter
// (rows joined in order by their logic; a row without a field name is skipped; no rows give a null QFilter).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject = new FilterObject(null);

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter(boolean ignoreUnknownField) {
        QFilter filter = null;
        if (condition != null && condition.getFilterRow() != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                if (row == null || row.getFieldName() == null || row.getFieldName().isEmpty()) {
                    continue;
                }
                String op = row.getCompareType() == null ? "=" : row.getCompareType().trim();
                QFilter one = new QFilter(row.getFieldName(), op, row.getValue());
                if (filter == null) {
                    filter = one;
                } else if ("or".equalsIgnoreCase(row.getLogic())) {
                    filter.or(one);
                } else {
                    filter.and(one);
                }
            }
        }
        filterObject = new FilterObject(filter);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
