package com.vallenex.http.server.api;

/**
 * 请求拦截器；由应用实现，经组件工厂创建。
 */
public interface Interceptor {
}
