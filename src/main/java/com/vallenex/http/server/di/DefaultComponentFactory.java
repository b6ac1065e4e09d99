/*
 * Creates controllers and interceptors by reflection, preferring a controller constructor that
 * receives the current request and response and otherwise using a no-argument constructor.
 */
package com.vallenex.http.server.di;

import com.vallenex.http.server.api.HttpRequest;
import com.vallenex.http.server.api.HttpResponse;
import com.vallenex.http.server.api.Interceptor;
import com.vallenex.http.server.web.Controller;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 默认组件工厂：通过反射调用无参（或含请求/响应参数）公开构造器创建实例。
 */
public class DefaultComponentFactory implements ComponentFactory {
    @Override
    public Controller createController(Class<? extends Controller> type, HttpRequest request, HttpResponse response)
            throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
        boolean noArgs = false;
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            // Types must match exactly and in this order; the first such constructor wins, even if
            // a no-argument one also exists.
            if (params.length == 2 && params[0] == HttpRequest.class && params[1] == HttpResponse.class) {
                return type.cast(constructor.newInstance(request, response));
            }
            if (params.length == 0) {
                noArgs = true;
            }
        }
        // Only public constructors count: a class whose sole constructors take other arguments,
        // such as (String), ends up here.
        if (!noArgs) {
            throw new NoSuchMethodException(
                    type.getName() + " has no public default or (HttpRequest, HttpResponse) constructor"
            );
        }
        return type.getDeclaredConstructor().newInstance();
    }

    @Override
    public Interceptor createInterceptor(Class<? extends Interceptor> type)
            throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
        // No request-aware constructor is tried; every call returns a new instance.
        return type.getDeclaredConstructor().newInstance();
    }
}
