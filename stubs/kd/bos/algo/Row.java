// Stand-in for the host platform (kd.bos data sets): one row of a data set.
package kd.bos.algo;

public interface Row {

    Object get(int index);
}
