/*
 * Holds the settings for the crypto service platform connection: the service address, tenant and
 * app ids, working directory, pool limits and wait time, version and key id. Lombok @Data
 * generates the accessors, and toString is written by hand.
 */
package cn.belrilia.encrypt.context;

import lombok.Data;

/**
 * Wcsp 配置项<br>
 */
@Data
public class WcspEncryptContext {
    /**
     * 服务地址
     */
    private String url;
    /**
     * 租户id
     */
    private String tenantId;
    /**
     * 应用id
     */
    private String appId;
    /**
     * 密钥
     */
    public String secret;
    /**
     * 工作目录
     */
    public String workDir;
    /**
     * 连接池最大连接数
     */
    private int poolMaxTotal;
    /**
     * 连接池最大闲置数
     */
    private int poolMaxIdle;
    /**
     * 连接池最小闲置数
     */
    private int poolMinIdle;
    /**
     * 连接池最大等待毫秒数
     */
    private long poolMaxWaitMillis;
    /**
     * 服务版本
     */
    private String version;
    /**
     * 密钥id
     */
    private String keyId;

    /**
     * Replaces Lombok's generated toString, listing every field in declaration order, such as
     * WcspEncryptContext(url=..., keyId=...). String concatenation prints null fields as "null".
     */
    @Override
    public String toString() {
        return "WcspEncryptContext(" +
        "url=" + url +
        ", tenantId=" + tenantId +
        ", appId=" + appId +
        ", secret=" + secret +
        ", workDir=" + workDir +
        ", poolMaxTotal=" + poolMaxTotal +
        ", poolMaxIdle=" + poolMaxIdle +
        ", poolMinIdle=" + poolMinIdle +
        ", poolMaxWaitMillis=" + poolMaxWaitMillis +
        ", version=" + version +
        ", keyId=" + keyId +
        ")";
    }
}
