/*
 * Keeps a static set of the function names it has registered with FormulaEngine, so dupRemoveFunc
 * can unregister exactly those. Both methods lock the class, so a removal and a registration never
 * interleave.
 */
package kd.bd.mpdm.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;

/**
 * 自定义公式函数注册
 */
public class RegisterFuncUtil {

    private static final Set<String> REGISTERED = new HashSet<>(16);

    /**
     * 去掉此前注册的函数，避免重复
     */
    public static synchronized void dupRemoveFunc() {
        REGISTERED.forEach(FormulaEngine::removeFunction);
        REGISTERED.clear();
    }

    /**
     * 把对象的公共方法按方法名注册为公式函数
     */
    public static synchronized void registerFunc(Object functions) {
        // getDeclaredMethods yields only the class's own methods, not inherited ones. Each public
        // one is wrapped so that reflection failures come back as a RunFormulaException prefixed
        // with the method name.
        for (Method method : functions.getClass().getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers())) {
                continue;
            }
            FormulaEngine.registerFunction(method.getName(), args -> {
                try {
                    return method.invoke(functions, args);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RunFormulaException(method.getName() + ": " + e.getMessage());
                }
            });
            REGISTERED.add(method.getName());
        }
    }
}
