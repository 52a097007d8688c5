/*
 * Encrypts and decrypts field strings, switched on by FieldEncryptorProperties, which is looked up
 * from the Spring context on first use together with a scheduled executor. With the middleware
 * flag on, encrypt first asks the statically set EsEncryptService for a ciphertext stored under
 * the input's SM4 form, made with the newest group's password. decrypt asks it for the SM4 form
 * behind a ciphertext. On a miss both fall back to local SM4 or WCSP processing and then record
 * the new pair on the executor without waiting. Middleware errors, an unset service included, are
 * only logged.
 */
package cn.belrilia.encrypt.spring.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.spring.service.EsEncryptService;
import cn.belrilia.encrypt.utils.EncryptUtils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Spring环境下的加密工具类
 * 提供基于Spring框架的加密解密功能，支持多种加密算法和中间件
 * <p>
 * 设计原则：
 * 1. 使用静态内部类懒加载配置和服务
 * 2. 数据操作类方法失败返回原文
 * 3. 支持多种加密算法：SM4、WCSP_LIGHT_DATA_SERVICE
 * 4. 支持ES中间件加速加密解密
 * </p>
 *
 * @see EncryptUtils
 * @see FieldEncryptorProperties
 * @see EsEncryptService
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SpringEncryptUtils {

    /**
     * 静态内部类：懒加载字段加密配置属性
     */
    private static class FieldEncryptorPropertiesHolder {
        /**
         * Class initialisation runs on the first call to getFieldEncryptorProperties, not when
         * SpringEncryptUtils loads, so the Spring context must already hold this bean by the first
         * encrypt or decrypt; the JVM runs that initialisation once across threads.
         */
        private static final FieldEncryptorProperties INSTANCE =
                SpringUtil.getBean(FieldEncryptorProperties.class);
    }

    /**
     * 静态内部类：懒加载调度线程池
     */
    private static class ScheduledExecutorServiceHolder {
        private static final ScheduledExecutorService INSTANCE =
                SpringUtil.getBean("scheduledExecutorService", ScheduledExecutorService.class);
    }

    /**
     * ES加密服务实例
     */
    @Setter
    @Getter
    private static volatile EsEncryptService esEncryptService;

    /**
     * 获取字段加密配置属性
     *
     * @return 字段加密配置属性
     */
    public static FieldEncryptorProperties getFieldEncryptorProperties() {
        return FieldEncryptorPropertiesHolder.INSTANCE;
    }

    /**
     * 获取调度线程池
     *
     * @return 调度线程池
     */
    public static ScheduledExecutorService getScheduledExecutorService() {
        return ScheduledExecutorServiceHolder.INSTANCE;
    }

    /**
     * 加密数据
     * 根据配置选择加密算法，支持中间件加速和本地加密
     *
     * @param data 待加密数据
     *
     * @return 加密后的密文，失败时返回原文
     */
    public static String encrypt(String data) {
        FieldEncryptorProperties properties = getFieldEncryptorProperties();
        // A null or false enabled flag passes the data through untouched, and so do blank values
        // just below, which come back without trimming.
        if (!Objects.equals(properties.getEnabled(), true)) {
            return data;
        }

        if (StrUtil.isBlank(data)) {
            return data;
        }

        // Trimming comes before the tag check and the encryption, so " abc " and "abc" are
        // encrypted as the same text.
        data = StrUtil.trim(data);

        // 防重复加密检查
        if (StrUtil.startWith(data, EncryptUtils.TAG_PREFIX)) {
            log.warn("[Encrypt] [加密] [failure] [warn] [unknown] reason=duplicate_encryption originalData={}", data);
            return data;
        }

        String encryptedData = null;

        // 中间件加速
        boolean middlewareEnabled = Objects.equals(properties.getMiddlewareEnabled(), true);
        String dataSm4 = null;
        // The newest group supplies the password for the middleware key and, for SM4, both the
        // version tag and the password of local encryption.
        FieldEncryptorProperties.GroupConfig maxVersionGroupConfig = properties.getMaxVersionGroupConfig();

        if (middlewareEnabled) {
            try {
                // This SM4 string is never returned; it is only the lookup key, so a lookup can
                // hit only when the same text and password give the same SM4 string as when the
                // pair was stored.
                dataSm4 = EncryptUtils.encryptBySm4(data, maxVersionGroupConfig.getPassword());
                if (StrUtil.isNotBlank(dataSm4)) {
                    if (log.isDebugEnabled()) {
                        log.debug("[Encrypt] [中间件准备] [success] [debug] [unknown] originalData={} sm4Result={}",
                                data, dataSm4);
                    }

                    encryptedData = getEsEncryptService().getCiphertext(dataSm4);
                    if (log.isDebugEnabled()) {
                        log.debug("[Encrypt] [中间件处理] [success] [debug] [unknown] originalData={} middlewareResult={}",
                                data, encryptedData);
                    }
                }
            } catch (Exception e) {
                // Any failure here, including a null service when the setter was never called,
                // leaves encryptedData null, so the local path below still runs.
                log.warn("[Encrypt] [中间件异常] [failure] [warn] [unknown] errorMsg={} exceptionClass={}",
                        e.getMessage(), e.getClass().getSimpleName(), e);
            }
        }

        // The stored value is returned as-is, with no tag added and nothing synced, so it must
        // already carry its version tag, as the values written by both sync steps do.
        if (StrUtil.isNotBlank(encryptedData)) {
            return encryptedData;
        }

        // 本地加密处理
        if (Objects.equals(properties.getAlgorithm(), EncryptUtils.SM4)) {
            // The result is the newest group's version string followed by the SM4 output; decrypt
            // later cuts COMPLETE_TAG_LENGTH characters to get back to the SM4 part.
            encryptedData = maxVersionGroupConfig.getVersion() + EncryptUtils.encryptBySm4(data, maxVersionGroupConfig.getPassword());
        } else if (Objects.equals(properties.getAlgorithm(), EncryptUtils.WCSP_LIGHT_DATA_SERVICE)) {
            // WCSP格式数据长度限制：输入数据不能超过1023字节
            byte[] byteData = data.getBytes(StandardCharsets.UTF_8);
            // The limit counts UTF-8 bytes, not characters: 341 three-byte Chinese characters make
            // 1023 bytes and pass, while 342 make 1026 and throw. This exception, like the
            // unsupported-algorithm one, reaches the caller instead of returning the data.
            if (byteData.length > 1023) {
                throw new IllegalArgumentException("Input data is too long");
            }
            encryptedData = EncryptUtils.getWcspVersion() + EncryptUtils.encryptByWcspLightDataService(data);
        } else {
            throw new IllegalArgumentException("不支持的算法");
        }

        if (log.isDebugEnabled()) {
            log.debug("[Encrypt] [本地处理] [success] [debug] [unknown] originalData={} encryptedResult={}",
                    data, encryptedData);
        }

        if (StrUtil.isBlank(encryptedData)) {
            return data;
        }

        // 中间件同步
        if (middlewareEnabled && StrUtil.isNotBlank(dataSm4)) {
            // Runs only when the middleware step produced an SM4 key. The pair is written later on
            // the executor, so an encrypt of the same text before that write lands misses the
            // store and encrypts locally again.
            String finalEncryptedData = encryptedData;
            String finalDataSm4 = dataSm4;
            CompletableFuture.runAsync(() -> {
                try {
                    getEsEncryptService().addCiphertext(finalDataSm4, finalEncryptedData);
                    if (log.isDebugEnabled()) {
                        log.debug("[Encrypt] [中间件同步] [success] [debug] [unknown] sm4Value={} middlewareCiphertext={}",
                                finalDataSm4, finalEncryptedData);
                    }
                } catch (Exception e) {
                    log.warn("[Encrypt] [中间件异常] [failure] [warn] [unknown] sm4Value={} ciphertext={} errorMsg={} exceptionClass={}",
                            finalDataSm4, finalEncryptedData, e.getMessage(), e.getClass().getSimpleName(), e);
                }
            }, getScheduledExecutorService());
        }

        return encryptedData;
    }

    /**
     * 解密数据
     * 根据配置选择解密算法，支持中间件加速和本地解密
     *
     * @param data 待解密数据
     *
     * @return 解密后的明文，失败时返回原文
     */
    public static String decrypt(String data) {
        FieldEncryptorProperties properties = getFieldEncryptorProperties();
        if (!Objects.equals(properties.getEnabled(), true)) {
            return data;
        }

        if (StrUtil.isBlank(data)) {
            return data;
        }

        // 检查是否为加密格式
        if (data.length() <= EncryptUtils.COMPLETE_TAG_LENGTH || !StrUtil.startWith(data, EncryptUtils.TAG_PREFIX)) {
            // Input must be longer than COMPLETE_TAG_LENGTH and start with TAG_PREFIX; anything
            // else, such as an untagged plaintext, comes back unchanged, and unlike in encrypt
            // nothing is trimmed.
            return data;
        }

        String decryptedData = null;

        // 中间件加速
        boolean middlewareEnabled = Objects.equals(properties.getMiddlewareEnabled(), true);
        // The newest group's password is used both for the middleware decryption and for building
        // the key in the sync step, whatever version tags the data.
        String password = properties.getMaxVersionGroupConfig().getPassword();

        if (middlewareEnabled) {
            try {
                // The whole tagged string is the lookup key, matching the value that encrypt
                // stores; a hit is an SM4 string, which is then decrypted with the newest
                // password.
                String dataSm4 = getEsEncryptService().getPlaintext(data);

                if (StrUtil.isNotBlank(dataSm4)) {
                    if (log.isDebugEnabled()) {
                        log.debug("[Decrypt] [中间件准备] [success] [debug] [unknown] encryptedData={} sm4Ciphertext={}",
                                data, dataSm4);
                    }

                    decryptedData = EncryptUtils.decryptBySm4(dataSm4, password);
                    if (log.isDebugEnabled()) {
                        log.debug("[Decrypt] [中间件处理] [success] [debug] [unknown] encryptedData={} decryptedResult={}",
                                data, decryptedData);
                    }
                }
            } catch (Exception e) {
                log.warn("[Decrypt] [中间件异常] [failure] [warn] [unknown] encryptedData={} errorMsg={} exceptionClass={}",
                        data, e.getMessage(), e.getClass().getSimpleName(), e);
            }
        }

        if (StrUtil.isNotBlank(decryptedData)) {
            return decryptedData;
        }

        // 本地解密处理
        if (Objects.equals(properties.getAlgorithm(), EncryptUtils.SM4)) {
            // The password comes from the group whose version tags the data, else from the newest group.
            FieldEncryptorProperties.GroupConfig versionGroupConfig = properties.getGroupConfigs().stream()
                    .filter(groupConfig -> StrUtil.startWith(data, groupConfig.getVersion()))
                    .findFirst().orElse(properties.getMaxVersionGroupConfig());
            // The first COMPLETE_TAG_LENGTH characters are the tag and are cut off before SM4
            // decryption with the chosen group's password.
            decryptedData = EncryptUtils.decryptBySm4(StrUtil.subSuf(data, EncryptUtils.COMPLETE_TAG_LENGTH), versionGroupConfig.getPassword());
        } else if (Objects.equals(properties.getAlgorithm(), EncryptUtils.WCSP_LIGHT_DATA_SERVICE)) {
            decryptedData = EncryptUtils.decryptByWcspLightDataService(StrUtil.subSuf(data, EncryptUtils.COMPLETE_TAG_LENGTH));
        } else {
            throw new IllegalArgumentException("不支持的算法");
        }

        if (log.isDebugEnabled()) {
            log.debug("[Decrypt] [本地处理] [success] [debug] [unknown] encryptedData={} decryptedResult={}",
                    data, decryptedData);
        }

        if (StrUtil.isBlank(decryptedData)) {
            return data;
        }

        // 中间件同步
        if (middlewareEnabled) {
            // Reached only after a middleware miss, since a hit has already returned above. The
            // key is the plaintext SM4-encrypted with the newest password and the value is the
            // data as received, so a ciphertext tagged with an older version becomes what later
            // encrypt calls on the same text find in the store.
            String finalDecryptedData = decryptedData;
            CompletableFuture.runAsync(() -> {
                try {
                    getEsEncryptService().addCiphertext(EncryptUtils.encryptBySm4(finalDecryptedData, password), data);
                    if (log.isDebugEnabled()) {
                        log.debug("[Decrypt] [中间件同步] [success] [debug] [unknown] plaintext={} middlewareCiphertext={}",
                                finalDecryptedData, data);
                    }
                } catch (Exception e) {
                    log.warn("[Decrypt] [中间件异常] [failure] [warn] [unknown] ciphertext={} errorMsg={} exceptionClass={}",
                            data, e.getMessage(), e.getClass().getSimpleName(), e);
                }
            }, getScheduledExecutorService());
        }

        return decryptedData;
    }

}
