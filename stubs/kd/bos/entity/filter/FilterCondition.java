// Stand-in for the host platform (kd.bos entity filters): a filter as the user set it up, read from JSON:
// {"filterRow": [{"fieldName": "billno", "compareType": "=", "value": "B1", "logic": "and"}, ...]}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
