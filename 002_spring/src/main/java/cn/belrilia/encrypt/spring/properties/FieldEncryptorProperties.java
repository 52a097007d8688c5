/*
 * Binds settings under the "mybatis-encryptor" prefix into a Spring Boot configuration object,
 * covering the on/off switches, the algorithm tag, the middleware connection and pool settings, a
 * nested RocksDB section and a list of key groups. getMaxVersionGroupConfig chooses the group
 * whose version number is highest, computes it once under a lock and caches it. setGroupConfigs
 * clears that cache, so a list bound or replaced later is evaluated again on the next call.
 */
package cn.belrilia.encrypt.spring.properties;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.belrilia.encrypt.utils.EncryptUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MyBatis字段加密配置类
 *
 */
@Data
@ConfigurationProperties(prefix = "mybatis-encryptor")
public class FieldEncryptorProperties {

    /**
     * 是否启用MyBatis字段加密功能
     */
    private Boolean enabled;

    /**
     * WCSP中间件是否启用
     */
    private Boolean middlewareEnabled;

    /**
     * RocksDB配置
     */
    private RocksDB rocksDB;

    /**
     * 标识采用的算法标识
     */
    private String algorithm;

    /**
     * 实体类包名
     */
    private String typeAliasesPackage;

    /**
     * 组密钥列表
     */
    private List<GroupConfig> groupConfigs = new ArrayList<>();
    /**
     * Cache for the highest-version group. No setter is generated, so only
     * computeMaxVersionGroupConfig fills it and setGroupConfigs clears it.
     */
    @Setter(AccessLevel.NONE)
    private GroupConfig maxVersionGroupConfig;

    /**
     * WCSP中间件URL
     */
    private String wcspUrl;

    /**
     * WCSP中间件TenantId
     */
    private String wcspTenantId;

    /**
     * WCSP中间件AppId
     */
    private String wcspAppId;

    /**
     * WCSP中间件secret
     */
    private String wcspSecret;

    /**
     * WCSP中间件工作目录
     */
    private String wcspWorkDir;

    /**
     * WCSP中间件连接池最大连接数
     * 默认值: 50
     */
    private int wcspPoolMaxTotal = 50;

    /**
     * WCSP中间件连接池最大空闲连接数
     * 默认值: 30
     */
    private int wcspPoolMaxIdle = 30;

    /**
     * WCSP中间件连接池最小空闲连接数
     * 默认值: 10
     */
    private int wcspPoolMinIdle = 10;

    /**
     * WCSP中间件连接池最大等待时间（毫秒）
     * 默认值: 3000
     */
    private long wcspPoolMaxWaitMillis = 3000;

    /**
     * WCSP中间件版本
     */
    private String wcspVersion = "VI*D#S20250721";

    /**
     * WCSP中间件密钥标识
     */
    private String wcspKeyId = "YOUR_WCSP_KEY_ID";

    /**
     * 获取最大版本的组密钥配置
     * 加锁缓存maxVersionGroupConfig
     */
    public GroupConfig getMaxVersionGroupConfig() {
        // Once the cache is filled, calls return it without taking the lock.
        if (Objects.nonNull(maxVersionGroupConfig)) {
            return maxVersionGroupConfig;
        }
        // A null or empty list returns null and caches nothing, so a list set later is still
        // evaluated.
        if (CollUtil.isEmpty(groupConfigs)) {
            return null;
        }
        // The second null check inside the lock means that when two threads race, only the first
        // one computes the value.
        synchronized (this) {
            if (Objects.isNull(maxVersionGroupConfig)) {
                computeMaxVersionGroupConfig();
            }
        }
        return maxVersionGroupConfig;
    }

    /**
     * 计算maxVersionGroupConfig
     */
    private void computeMaxVersionGroupConfig() {
        //为空
        if (CollUtil.isEmpty(groupConfigs)) {
            // The cache stays null here. Otherwise the max below drops the first
            // EncryptUtils.TAG_PREFIX_LENGTH characters of each version and compares the rest as
            // an int, so with a one-character prefix "v12" beats "v9" even though it sorts lower
            // as text.
            return;
        }
        //计算
        maxVersionGroupConfig = groupConfigs.stream()
                .max(Comparator.comparingInt(g -> Convert.toInt(StrUtil.subSuf(g.getVersion(), EncryptUtils.TAG_PREFIX_LENGTH))))
                .orElse(null);
    }

    /**
     * Replacing the list invalidates the cached group, which was derived from the old list.
     */
    public void setGroupConfigs(List<GroupConfig> groupConfigs) {
        this.groupConfigs = groupConfigs;
        this.maxVersionGroupConfig = null;
    }

    /**
     * RocksDB配置类
     */
    @Data
    public static class RocksDB {
        /**
         * 是否启用RocksDB
         */
        private Boolean enabled = false;

        /**
         * 数据目录
         */
        private String dataDir;
    }

    /**
     * 组密钥配置项
     */
    @Data
    public static class GroupConfig {
        /**
         * 组密钥版本
         */
        private String version;

        /**
         * 加解密密码
         */
        private String password;

        /**
         * 加密公钥
         */
        private String publicKey;

        /**
         * 解密私钥
         */
        private String privateKey;
    }
}
