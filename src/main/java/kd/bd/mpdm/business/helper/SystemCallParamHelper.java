/*
 * Looks up a parameter row by its number in the given form and reports its enable flag. When
 * several rows share the number only the first counts, and no row means disabled.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统参数
 */
public class SystemCallParamHelper {

    /**
     * 参数表单 formId 中编码为 key 的参数是否启用，未设置时为不启用
     */
    public static boolean isEnable(String formId, String key) {
        DynamicObject[] params = BusinessDataServiceHelper.load(formId, "number,enable",
                new QFilter[] {new QFilter("number", "=", key)});
        return params.length > 0 && params[0].getBoolean("enable");
    }
}
