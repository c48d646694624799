/*
 * Loads a CommonDependency implementation by reflection once, when the class is initialized, and
 * hands out dynamic proxies that forward every interface call to it. If the class cannot be loaded
 * or is not a CommonDependency, the shared handler returns null for every call. Exceptions thrown
 * by the target are ignored and the handler returns null. Each proxy shares the same handler and
 * target.
 */
package com.ss.android.sdk.article.base.app;

import com.ss.android.common.app.CommonDependency;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CommonDependencyManager {

    private static CommonDependency commonDependency = null;
    private static InvocationHandler invocationHandler;

    static {
        final String className = "com.ss.android.sdk.lifecycle.NoOpAppListener";
        if (!StringUtils.isEmpty(className)) {
            try {
                // Needs a public no-arg constructor; any Throwable leaves commonDependency null
                // and is only logged.
                Class<?> dependencyClass = Class.forName(className);
                Object dependencyObject = dependencyClass.newInstance();
                if (dependencyObject instanceof CommonDependency) {
                    commonDependency = (CommonDependency) dependencyObject;
                }
            } catch (Throwable e) {
                Logger.w("CommonDependencyManager", "load CommonDependencyHandler exception: " + e);
            }
        }

        invocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // With no target loaded, every call returns null.
                if (commonDependency == null) {
                    return null;
                }

                Object rsp = null;
                try {
                    rsp = method.invoke(commonDependency, args);
                } catch (Throwable e) {
                }

                return rsp;
            }
        };
    }

    /**
     * Each call builds a new proxy, but all of them forward to the same loaded target.
     */
    public static CommonDependency createDependencyProxy() {
        return (CommonDependency) Proxy
                .newProxyInstance(CommonDependencyManager.class.getClassLoader(), new Class[] {
                CommonDependency.class
                }, invocationHandler);
    }
}
