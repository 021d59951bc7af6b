/*
 * Maps the machining-type codes 1001 and 1002 to SELFMADE and OUTSOURCE. getValue exposes the
 * code, and getName gives the display name localized through the constant's resource key.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 加工类型
 */
public enum MachiningTypeEnum {
    SELFMADE("1001", "厂内加工", "MachiningTypeEnum_0"),
    OUTSOURCE("1002", "委外加工", "MachiningTypeEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    MachiningTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按值取显示名，未知的值返回空串
     */
    public static String getName(String value) {
        // Returns an empty string when the code is null or is neither 1001 nor 1002.
        for (MachiningTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "mmc-sfc-common");
            }
        }
        return "";
    }
}
