/*
 * Carries an uploaded report file together with its source host name, stored file name and MD5
 * value.
 */
package com.huawei.hpc.common.monitor.entity;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * 上传文件DTO
 *
 **/
@Data
public class ReportFileDTO {
    private String storeFileName;
    private String sourceHostName;
    private MultipartFile uploadFile;
    private String fileMd5;
}
