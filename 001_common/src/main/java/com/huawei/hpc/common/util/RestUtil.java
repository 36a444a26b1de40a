/*
 * Spring bean over Hutool's HTTP helpers, so that callers can get REST responses as JSON objects
 * or post JSON bodies.
 */
package com.huawei.hpc.common.util;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import org.springframework.stereotype.Component;

/**
 * REST调用工具类
 */
@Component
public class RestUtil {
    /**
     * GET请求，返回的响应体转为JSONObject
     */
    public JSONObject getObject(String url) {
        // Throws when the body is not a JSON object.
        return JSONUtil.parseObj(HttpUtil.get(url));
    }

    /**
     * 以JSON格式POST请求，返回响应体
     */
    public String post(String url, JSONObject jsonObj) {
        // A null jsonObj throws NullPointerException before any request is sent.
        return HttpUtil.post(url, jsonObj.toString());
    }
}
