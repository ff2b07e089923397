/*
 * The codes are single digits, so comparing them as strings matches comparing them as numbers:
 * merging "1" and "3" keeps "3", Failure.
 */
package kd.macc.cad.algox.constants;

/**
 * Result of an allocation run. The results are numeric strings and the larger one is the worse one
 * (callers merge the results of several runs by keeping the larger value); none is "0", which
 * reads as empty.
 */
public enum AllocResultEnum {
    Success("1"),
    PartSuccess("2"),
    Failure("3");

    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
