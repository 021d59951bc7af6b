/*
 * Maps the relation codes 1 and 2 to PARALLEL and REPLACE. Each constant carries a default display
 * name and the resource key ResManager localizes it under.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 并行关系
 */
public enum ProcessrelationEnum {
    PARALLEL("1", "并行", "ProcessrelationEnum_0"),
    REPLACE("2", "替代", "ProcessrelationEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    ProcessrelationEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * 按值取显示名，未知的值返回空串
     */
    public static String getName(String value) {
        // A null or unknown code matches neither constant and gives an empty string.
        for (ProcessrelationEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "mmc-sfc-common");
            }
        }
        return "";
    }
}
