// Stand-in for the host platform (kd.bos data sets): a row that holds its values in an array.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class PersistedArrayRow implements Row {

    private final Object[] values;

    /** The row's values in the order of rowMeta's columns; the flag tells whether they are shared (ignored here). */
    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean shared) {
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }
}
