/* Stand-in for the treasury amount-unit enum: the display name of each unit value. */
package kd.tmc.fbp.common.enums;

public enum AmountUnitEnum {
    YUAN("1", "元"),
    THOUSAND("1000", "千元"),
    TEN_THOUSAND("10000", "万元"),
    MILLION("1000000", "百万元"),
    HUNDRED_MILLION("100000000", "亿元");

    private final String value;
    private final String name;

    AmountUnitEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The display name of the unit with that value, or null for an unknown value. */
    public static String getName(String value) {
        for (AmountUnitEnum unit : values()) {
            if (unit.value.equals(value)) {
                return unit.name;
            }
        }
        return null;
    }
}
