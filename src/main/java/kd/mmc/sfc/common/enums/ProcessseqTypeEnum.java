/*
 * Maps the sequence-type codes 1, 2 and 3 to MAIN, REPLACE and PARALLEL. Each constant carries a
 * default display name and a resource key for localizing it.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 序列类型
 */
public enum ProcessseqTypeEnum {
    MAIN("1", "主序列", "ProcessseqTypeEnum_0"),
    REPLACE("2", "替代序列", "ProcessseqTypeEnum_1"),
    PARALLEL("3", "并行序列", "ProcessseqTypeEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    ProcessseqTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * 按值取显示名，未知的值返回空串
     */
    public static String getName(String value) {
        // Scans the three constants; a null or unknown code gives an empty string, never null.
        for (ProcessseqTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "mmc-sfc-common");
            }
        }
        return "";
    }
}
