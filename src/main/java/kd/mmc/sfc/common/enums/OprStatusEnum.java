/*
 * Maps the operation-status codes 1 to 4 to PLAN, RELEASE, START and FINISH. Each constant carries
 * a default display name and a resource key for localizing it through ResManager.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工序状态
 */
public enum OprStatusEnum {
    PLAN("1", "计划", "OprStatusEnum_0"),
    RELEASE("2", "下达", "OprStatusEnum_1"),
    START("3", "开工", "OprStatusEnum_2"),
    FINISH("4", "完工", "OprStatusEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    OprStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * 按值取显示名，未知的值返回空串
     */
    public static String getName(String value) {
        // Scans the four constants; a null or unknown code gives an empty string rather than null.
        for (OprStatusEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "mmc-sfc-common");
            }
        }
        return "";
    }
}
