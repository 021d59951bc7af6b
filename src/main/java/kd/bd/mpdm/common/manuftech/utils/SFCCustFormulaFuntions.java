package kd.bd.mpdm.common.manuftech.utils;

/**
 * 车间管理的自定义公式函数：其公共方法由 RegisterFuncUtil 按方法名注册到公式引擎。
 */
public class SFCCustFormulaFuntions {
}
