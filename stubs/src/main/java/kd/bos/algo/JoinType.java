// Stand-in for the host platform's enum of this name: the kind of a DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT
}
