/*
 * Stand-in for the vendor SDK of the wcsp cloud cipher machine, which cannot be had here.
 * It opens no connection to url and keeps only the secret, from which LightDataService derives its keys.
 */
package cn.com.westone.wcspsdk;

/**
 * 云密码机平台连接（替身）。<br>
 */
public class CryptoServicePlatform {
    private final String secret;

    public CryptoServicePlatform(String url, String tenantId, String appId, String secret, String workDir) {
        this.secret = secret;
    }

    /**
     * 获取连接密钥，替身以其派生数据密钥。<br>
     *
     * @return 密钥
     */
    public String getSecret() {
        return secret;
    }
}
