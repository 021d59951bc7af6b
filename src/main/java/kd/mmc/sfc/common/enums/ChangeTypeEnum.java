/*
 * Maps the change-type codes 1, 2 and 3 to NEW, MODIFY and CANCEL. Each constant keeps its code, a
 * default display name, and the resource key under which ResManager finds the localized name.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变更类型
 */
public enum ChangeTypeEnum {
    NEW("1", "新增", "ChangeTypeEnum_0"),
    MODIFY("2", "修改", "ChangeTypeEnum_1"),
    CANCEL("3", "作废", "ChangeTypeEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    ChangeTypeEnum(String value, String name, String resKey) {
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
        // A null or unknown code matches no constant and gives an empty string, never null.
        for (ChangeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "mmc-sfc-common");
            }
        }
        return "";
    }
}
