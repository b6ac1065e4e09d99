package com.vallenex.http.server.di;

import com.vallenex.http.server.api.HttpRequest;
import com.vallenex.http.server.api.HttpResponse;
import com.vallenex.http.server.api.Interceptor;
import com.vallenex.http.server.web.Controller;

import java.lang.reflect.InvocationTargetException;

/**
 * 组件（Controller / Interceptor）实例化工厂。
 * <p>
 * {@link DefaultComponentFactory} 通过反射创建对象；
 * 自定义实现可在 {@link #createController} / {@link #createInterceptor} 中自行装配对象。
 * </p>
 */
public interface ComponentFactory {
    /**
     * 创建 Controller 实例。
     *
     * @param type     Controller 类型
     * @param request  当前 HTTP 请求
     * @param response 当前 HTTP 响应
     */
    Controller createController(Class<? extends Controller> type, HttpRequest request, HttpResponse response)
            throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException;

    /**
     * 创建 Interceptor 实例。
     */
    Interceptor createInterceptor(Class<? extends Interceptor> type)
            throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException;
}
