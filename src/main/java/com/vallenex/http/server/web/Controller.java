package com.vallenex.http.server.web;

/**
 * 请求处理器；由应用实现，每个请求创建一个实例。
 */
public interface Controller {
}
