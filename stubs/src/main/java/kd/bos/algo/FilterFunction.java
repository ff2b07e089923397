// Stand-in for the host platform's type of this name: a row predicate for DataSet.filter.
package kd.bos.algo;

public interface FilterFunction {
    boolean test(Row row);
}
