/*
 * Pools connections to the wcsp cipher machine. The pool's limits come from the context's pool
 * settings, and the nested factory builds each new CryptoServicePlatform from the same context's
 * connection settings. Callers borrow a platform and hand it back through the two-argument
 * returnObject, whose flag decides whether the platform goes back into circulation or is
 * discarded.
 */
package cn.belrilia.encrypt.pool;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.com.westone.wcspsdk.CryptoServicePlatform;

import java.time.Duration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * wcsp 云密码机数据源。<br>
 * 按上下文的连接池配置缓存 CryptoServicePlatform，按上下文的连接配置创建。<br>
 */
@Slf4j
public class WcspCryptoServicePlatformPool extends GenericObjectPool<CryptoServicePlatform> {

    /**
     * 云密码机连接等上下文
     */
    @Getter
    private final WcspEncryptContext context;

    /**
     * poolConfig copies the pool settings once here, so later changes to the context do not resize
     * the pool. The factory, by contrast, reads the connection settings from the same context
     * object on every create.
     */
    public WcspCryptoServicePlatformPool(WcspEncryptContext context) {
        super(new CryptoServicePlatformFactory(context), poolConfig(context));
        this.context = context;
    }

    /**
     * 归还 CryptoServicePlatform，失效的连接不再放回连接池。<br>
     *
     * @param platform 借出的连接
     * @param isActive 连接是否可继续使用
     */
    public void returnObject(CryptoServicePlatform platform, boolean isActive) {
        if (isActive) {
            returnObject(platform);
            return;
        }
        // An unusable platform is invalidated, which removes it from the pool, frees its slot
        // under maxTotal and counts it as destroyed. A failure there is logged and not rethrown,
        // so the caller's own exception still surfaces.
        try {
            invalidateObject(platform);
        } catch (Exception e) {
            log.error("CryptoServicePlatform失效处理失败", e);
        }
    }

    /**
     * 构建连接池配置。<br>
     *
     * @param context 云密码机上下文
     * @return 连接池配置
     */
    private static GenericObjectPoolConfig<CryptoServicePlatform> poolConfig(WcspEncryptContext context) {
        GenericObjectPoolConfig<CryptoServicePlatform> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(context.getPoolMaxTotal());
        config.setMaxIdle(context.getPoolMaxIdle());
        config.setMinIdle(context.getPoolMinIdle());
        // When maxTotal platforms are already out, borrowing waits at most this many milliseconds
        // and then fails.
        config.setMaxWait(Duration.ofMillis(context.getPoolMaxWaitMillis()));
        return config;
    }

    /**
     * CryptoServicePlatform 工厂。<br>
     */
    private static class CryptoServicePlatformFactory extends BasePooledObjectFactory<CryptoServicePlatform> {
        private final WcspEncryptContext context;

        CryptoServicePlatformFactory(WcspEncryptContext context) {
            this.context = context;
        }

        @Override
        public CryptoServicePlatform create() {
            return new CryptoServicePlatform(context.getUrl(), context.getTenantId(), context.getAppId(),
                    context.getSecret(), context.getWorkDir());
        }

        @Override
        public PooledObject<CryptoServicePlatform> wrap(CryptoServicePlatform platform) {
            return new DefaultPooledObject<>(platform);
        }
    }
}
