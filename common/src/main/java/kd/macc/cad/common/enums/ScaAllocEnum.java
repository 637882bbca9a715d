/*
 * Allocation status codes as stored strings: "0" unallocated, "1" allocated, "2" confirmed.
 */
package kd.macc.cad.common.enums;

public enum ScaAllocEnum {
    ALLOCSTATUS_UNALLOC("0"),
    ALLOCSTATUS_ALLOC("1"),
    ALLOCSTATUS_CONFIRM("2");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
