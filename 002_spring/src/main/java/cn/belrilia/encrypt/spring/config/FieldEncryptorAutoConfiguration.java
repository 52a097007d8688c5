/*
 * Wires the field-encryption starter into Spring. Property-guarded beans create the RocksDB store
 * and the wcsp platform pool, and each hands its resource to a static holder (SpringEncryptUtils
 * or EncryptUtils). A ContextClosedEvent listener drains the shared scheduler before releasing
 * wcsp.
 */
package cn.belrilia.encrypt.spring.config;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.spring.properties.RocksDBConfig;
import cn.belrilia.encrypt.spring.service.RocksDBEncryptService;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.encrypt.utils.EncryptUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;

/**
 * MyBatis字段加密自动配置
 * 绑定mybatis-encryptor配置，按配置开启RocksDB中间件与wcsp密码机资源
 *
 * @see SpringEncryptUtils
 */
@Slf4j
@AutoConfiguration
@EnableConfigurationProperties(FieldEncryptorProperties.class)
public class FieldEncryptorAutoConfiguration {

    /**
     * 中间件同步使用的调度线程池
     */
    @Bean
    public ScheduledExecutorService scheduledExecutorService() {
        // The pool is sized to the processor count. Its shutdown is driven by close() rather than
        // left only to bean destruction.
        return Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * RocksDB配置，init与destroy由容器调用
     */
    @Bean
    @ConditionalOnProperty(prefix = "mybatis-encryptor.rocksdb", name = "enabled", havingValue = "true")
    public RocksDBConfig rocksDBConfig(FieldEncryptorProperties properties) {
        return new RocksDBConfig(properties.getRocksDB().getDataDir());
    }

    /**
     * RocksDB加密服务，自检后交给SpringEncryptUtils
     */
    @Bean
    @ConditionalOnProperty(prefix = "mybatis-encryptor.rocksdb", name = "enabled", havingValue = "true")
    public RocksDBEncryptService rocksDBEncryptService(RocksDBConfig rocksDBConfig) {
        // selfInspection runs before the service is published. If it throws, bean creation fails
        // and the context does not start, so SpringEncryptUtils never receives a store that failed
        // its check.
        RocksDBEncryptService rocksDBEncryptService = new RocksDBEncryptService(rocksDBConfig);
        rocksDBEncryptService.selfInspection();
        SpringEncryptUtils.setEsEncryptService(rocksDBEncryptService);
        return rocksDBEncryptService;
    }

    /**
     * wcsp云密码机数据源，创建后初始化EncryptUtils的wcsp资源，关闭由容器关闭事件处理
     */
    @Bean(destroyMethod = "")
    @ConditionalOnProperty(prefix = "mybatis-encryptor", name = "algorithm", havingValue = EncryptUtils.WCSP_LIGHT_DATA_SERVICE)
    public WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool(FieldEncryptorProperties properties) {
        // Created only when the algorithm property equals the wcsp constant. The empty
        // destroyMethod stops Spring from inferring the pool's close method, so the pool is
        // released only through EncryptUtils.wcspClose in close().
        WcspEncryptContext context = new WcspEncryptContext();
        context.setUrl(properties.getWcspUrl());
        context.setTenantId(properties.getWcspTenantId());
        context.setAppId(properties.getWcspAppId());
        context.setSecret(properties.getWcspSecret());
        context.setWorkDir(properties.getWcspWorkDir());
        context.setPoolMaxTotal(properties.getWcspPoolMaxTotal());
        context.setPoolMaxIdle(properties.getWcspPoolMaxIdle());
        context.setPoolMinIdle(properties.getWcspPoolMinIdle());
        context.setPoolMaxWaitMillis(properties.getWcspPoolMaxWaitMillis());
        context.setVersion(properties.getWcspVersion());
        context.setKeyId(properties.getWcspKeyId());
        WcspCryptoServicePlatformPool pool = new WcspCryptoServicePlatformPool(context);
        // EncryptUtils holds the pool statically, so a later context start replaces the pool
        // installed by an earlier one.
        EncryptUtils.wcspInitialize(pool);
        return pool;
    }

    /**
     * 容器关闭时先等待已提交的中间件同步完成，再释放wcsp资源；RocksDB随后在销毁Bean时关闭
     */
    @EventListener
    public void close(ContextClosedEvent event) throws InterruptedException {
        // Spring publishes ContextClosedEvent before it destroys singleton beans, so RocksDB and
        // the wcsp pool are still open while queued sync tasks finish.
        ApplicationContext context = event.getApplicationContext();
        ScheduledExecutorService scheduledExecutorService =
                context.getBean("scheduledExecutorService", ScheduledExecutorService.class);
        scheduledExecutorService.shutdown();
        // After 30 seconds the method only logs and goes on to close wcsp, so tasks that are still
        // running may then find wcsp closed.
        if (!scheduledExecutorService.awaitTermination(30, TimeUnit.SECONDS)) {
            log.warn("调度线程池未在30秒内结束");
        }
        // The bean exists only under the wcsp algorithm; with any other algorithm there is nothing
        // to release.
        if (context.containsBean("wcspCryptoServicePlatformPool")) {
            EncryptUtils.wcspClose();
        }
    }
}
