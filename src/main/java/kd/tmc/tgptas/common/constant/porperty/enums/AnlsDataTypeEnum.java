/*
 * Kinds of saved analysis records: getValue gives the stored datatype, init for page data and
 * echart for chart prompts.
 */
package kd.tmc.tgptas.common.constant.porperty.enums;

/**
 * 分析数据类型
 */
public enum AnlsDataTypeEnum {
    INIT("init"),
    ECHART("echart");

    private final String value;

    AnlsDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
