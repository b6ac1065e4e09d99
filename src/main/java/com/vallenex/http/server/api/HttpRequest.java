package com.vallenex.http.server.api;

/**
 * 当前 HTTP 请求；由服务器创建并交给组件工厂。
 */
public interface HttpRequest {
}
