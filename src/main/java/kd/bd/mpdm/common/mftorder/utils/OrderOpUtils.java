/*
 * Joins every error text of an operation result with a full-width semicolon; a result with no
 * errors gives an empty string.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 工单操作工具
 */
public class OrderOpUtils {

    /**
     * 操作结果中的错误信息，以分号连接
     */
    public static String getErrDetail(OperationResult result) {
        return String.join("；", result.getAllErrorInfo());
    }
}
