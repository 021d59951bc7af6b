/*
 * Maps the operation-source codes 1 and 2 to ROUTE and MANUAL. Each constant carries a default
 * display name and the resource key used to localize it.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工序来源类型
 */
public enum OprsourceTypeEnum {
    ROUTE("1", "工艺路线", "OprsourceTypeEnum_0"),
    MANUAL("2", "手工新增", "OprsourceTypeEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    OprsourceTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * 按值取显示名，未知的值返回空串
     */
    public static String getName(String value) {
        // A code other than 1 or 2, including null, gives an empty string.
        for (OprsourceTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "mmc-sfc-common");
            }
        }
        return "";
    }
}
