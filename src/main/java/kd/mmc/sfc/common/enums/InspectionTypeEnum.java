/*
 * Maps the inspection-type codes 1, 2 and 3 to FREE, SELF and SPECIAL. Each constant carries a
 * default display name and the resource key ResManager localizes it under.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 检验方式
 */
public enum InspectionTypeEnum {
    FREE("1", "免检", "InspectionTypeEnum_0"),
    SELF("2", "自检", "InspectionTypeEnum_1"),
    SPECIAL("3", "专检", "InspectionTypeEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    InspectionTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * 按值取显示名，未知的值返回空串
     */
    public static String getName(String value) {
        // Scans the constants in order; a null or unknown code gives an empty string.
        for (InspectionTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "mmc-sfc-common");
            }
        }
        return "";
    }
}
