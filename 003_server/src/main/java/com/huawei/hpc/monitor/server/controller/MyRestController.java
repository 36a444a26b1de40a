/*
 * Exposes test and utility endpoints under /api/v1. They send mail through MailUtil, DES-encrypt
 * text, report a path, echo mail settings, do a Redis set-expire-get round trip and run an
 * Elasticsearch alarm search. The handlers keep no state of their own; the injected beans only
 * supply mail settings, the Redis helper and the search client. The search combines a time range
 * starting at getStart with an either-or match on alarm IP, and maps each hit to AlarmInfo.
 */
package com.huawei.hpc.monitor.server.controller;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.huawei.hpc.common.util.DESUtil;
import com.huawei.hpc.common.util.FileUtil;
import com.huawei.hpc.monitor.server.config.DefaultMailConfig;
import com.huawei.hpc.monitor.server.entity.AlarmInfo;
import com.huawei.hpc.monitor.server.util.MailUtil;
import com.huawei.hpc.monitor.server.util.RedisUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class MyRestController {

    @Autowired
    private DefaultMailConfig defaultMailConfig;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private RestHighLevelClient restHighLevelClient;


    @GetMapping("/sendMail")
    public String pullConfig() {
        // Sends a fixed subject and body to the configured recipient, and MailUtil's returned
        // string becomes the response.
        return MailUtil.sendMail(defaultMailConfig.getToMailAddress(), "Test Email", "邮件内容，哈哈哈哈,hahahah");
    }

    // DES加密传入的文本
    @GetMapping("/desEncrypt")
    public String desEncrypt(@RequestParam String text) throws Exception {
        // Any exception from DESUtil propagates out of the handler, which is why it declares
        // Exception.
        return DESUtil.encrypt(text);
    }

    @GetMapping("/getPath")
    public String getPath() {
        return FileUtil.getPath();
    }

    @GetMapping("/testMailConfig")
    public String testMailConfig() {
        StringBuilder sb = new StringBuilder();
        // Each value is appended through String.valueOf. The gscheck map is then listed again
        // entry by entry, and a null map would throw at forEach.
        sb.append(defaultMailConfig.getAllWarnMail()).append("<br>");
        sb.append(defaultMailConfig.getGscheckWarnMail()).append("<br>");
        sb.append(defaultMailConfig.getConnectionUsageVal()).append("<br>");
        Map<String, String> gscheckMap = defaultMailConfig.getGscheckWarnMail();
        gscheckMap.forEach((k, v) -> {
            sb.append("k :" + k).append("<br>");
            sb.append("v: " + v).append("<br>");
        });
        return sb.toString();
    }

    @RequestMapping(value = "/pingMail", method = RequestMethod.POST)
    @ResponseBody
    public String pingMail(@RequestBody JSONObject jsonObj) {
        // A missing key yields null from getStr, and that null is passed to MailUtil unchanged.
        String toAddr = jsonObj.getStr("toAddress");
        String subject = jsonObj.getStr("subject");
        String content = jsonObj.getStr("content");
        return MailUtil.sendMail(toAddr, subject, content);
    }


    // 预留接口用于测试redisutils用法
    @GetMapping("/testRedis")
    public String testRedis() {
        String myTestKey = "mytest:abc-test";
        redisUtil.set(myTestKey, "mytetvalue" + "------" + "mailhost:" + defaultMailConfig.getSmtpHost());
        // The expiry is set after the write and the value is read straight back, so the response
        // shows what this call stored unless another writer changes the key in between.
        redisUtil.expire(myTestKey, 50000);
        return (String) redisUtil.get(myTestKey);
    }



    // 从es去抓取数据
    @GetMapping("/testsearch")
    public Object searchFromES() throws IOException {

        // 设置要搜索的索引
        SearchRequest request = new SearchRequest(new String[]{"gaussdb-alarm-2021.11"}) ;

        // The must clauses require both the time range and the inner bool. Because the inner bool
        // holds only should clauses, at least one IP term must match. The size of 10000 caps the
        // hits returned in this single page.
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // 设置时间条件，从两天前零点至当前时间
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("alarm_time");
        rangeQueryBuilder.from(getStart());
        rangeQueryBuilder.to(Calendar.getInstance().getTime());

        BoolQueryBuilder shouldBuilder = new BoolQueryBuilder();
        shouldBuilder.should(QueryBuilders.termQuery("alarm_ip", "10.243.37.225"));
        shouldBuilder.should(QueryBuilders.termQuery("alarm_ip", "10.243.37.224"));
        // 与时间条件同时查询
        sourceBuilder.query(QueryBuilders.boolQuery().must(rangeQueryBuilder).must(shouldBuilder));
        // 设置起始位置和返回条数
        sourceBuilder.from(0).size(10000);

        request.source(sourceBuilder);
        // A failed search fails the request.
        SearchResponse response = restHighLevelClient.search(request, RequestOptions.DEFAULT);
        SearchHit[] hits = response.getHits().getHits();
        List<AlarmInfo> alarmInfoList = new ArrayList<>();
        for (SearchHit hit : hits) {
            // Each hit's source JSON goes through JSONUtil.toJsonStr before toBean copies its
            // fields onto AlarmInfo.
            alarmInfoList.add(JSONUtil.toBean(JSONUtil.toJsonStr(hit.getSourceAsString()), AlarmInfo.class));
        }
        // The list is also printed to standard output before it is returned as the response body.
        System.out.println(alarmInfoList);
        return alarmInfoList;

    }


    /**
     * Returns epoch milliseconds for local midnight today minus 48 hours. For example, a call at
     * 15:00 on day D gives 00:00 on day D-2. The product 2*24*60*60*1000 = 172800000 fits in an
     * int. Across a daylight-saving change, the result is off by the size of the shift.
     */
    public long getStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (cal.getTimeInMillis() - (2 * 24 * 60 * 60 * 1000));
    }
}
