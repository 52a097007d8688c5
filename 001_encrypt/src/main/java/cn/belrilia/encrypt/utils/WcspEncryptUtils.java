package cn.belrilia.encrypt.utils;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.typicalservice.LightDataService;
import cn.com.westone.wcspsdk.util.ConversionUtils;
import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;

import java.util.Objects;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Static holder for the wcsp pool and context, both set only by initialize. Each encrypt or
 * decrypt call borrows a platform for that call alone and hands it back in its finally block.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class WcspEncryptUtils {
    /**
     * 数据源
     */
    private static WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool;

    /**
     * 云密码机连接等上下文
     */
    private static WcspEncryptContext context;

    /**
     * Wcsp light data service ThreadLocal。
     */
    private static final ThreadLocal<LightDataService> lightDataServiceThreadLocal = new ThreadLocal<>();

    /**
     * 初始化 wcsp 资源。<br>
     *
     * @param wcspCryptoServicePlatformPool wcsp云密码机数据源
     */
    public static void initialize(
        WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool
    ) {
        // The pool field is assigned before the context is read. A null argument therefore leaves
        // the field null and then fails with NullPointerException on the next line.
        WcspEncryptUtils.wcspCryptoServicePlatformPool = wcspCryptoServicePlatformPool;
        context = wcspCryptoServicePlatformPool.getContext();
        log.info("WcspEncryptUtils资源已初始化");
    }

    /**
     * 关闭 wcsp 资源。<br>
     */
    public static void close() {
        // Before initialize the pool is null, so only the log line runs. The static fields are not
        // cleared here.
        if (Objects.nonNull(wcspCryptoServicePlatformPool)) {
            wcspCryptoServicePlatformPool.close();
        }
        log.info("WcspEncryptUtils资源已释放");
    }

    /**
     * 获取 wcsp 版本。<br>
     *
     * @return 版本
     */
    public static String getWcspVersion() {
        // This runs outside any try. Calling it before initialize throws NullPointerException
        // directly, not the wrapped RuntimeException of the encrypt and decrypt methods.
        return context.getVersion();
    }

    /**
     * 获取 wcsp 密钥id。<br>
     *
     * @return 密钥id
     */
    public static String getKeyId() {
        // Read on every encrypt and decrypt call, so the key id held by the context at call time
        // is the one used.
        return context.getKeyId();
    }

    /**
     * 获取 LightDataService 实例。
     * <p>
     * 该方法尝试从 ThreadLocal 中获取之前存储的 LightDataService 实例，如果不存在，则创建一个新的实例，
     * 并将其缓存到 ThreadLocal 中。
     * </p>
     *
     * @param pool  密码平台资源池，用于创建或获取 CryptoServicePlatform 对象。
     * @param keyId 密钥标识符，用于配置和初始化 LightDataService。
     * @return 返回适用于当前线程的 LightDataService 实例。
     * @throws Exception 当创建或获取资源过程中发生错误时抛出异常。
     */
    private static LightDataService getLightDataService(
        WcspCryptoServicePlatformPool pool,
        String keyId
    ) throws Exception {
        // 尝试从线程本地变量中获取已存在的 LightDataService 实例
        LightDataService lightDataService = lightDataServiceThreadLocal.get();
        // 如果没有可用的实例，则进行初始化
        if (Objects.isNull(lightDataService)) {
            // 借用密码平台资源池中的一个 CryptoServicePlatform 对象
            CryptoServicePlatform cryptoServicePlatform = pool.borrowObject();
            // 基于借用的 CryptoServicePlatform 实例和指定的密钥标识符创建 LightDataService 实例
            try {
                lightDataService = LightDataService.getInstance(cryptoServicePlatform, keyId);
            } catch (Exception e) {
                // 创建失败时调用方拿不到该平台，在此作废归还，避免占用连接池
                pool.returnObject(cryptoServicePlatform, false);
                throw e;
            }
            // 将新创建的 LightDataService 实例缓存到线程本地变量中
            lightDataServiceThreadLocal.set(lightDataService);
        }
        // 返回已准备好的 LightDataService 实例
        return lightDataService;
    }

    /**
     * 使用 WCSP Light 数据服务执行加密操作。
     * <p>
     * 此方法利用 WCSP 平台的 LightDataService 来加密给定的明文数据。
     * 它将明文字符串转换为字节数组，然后调用 LightDataService 的加密方法进行加密，
     * 最后通过提供的 resultEncode 函数将加密后的字节数组转换为所需格式的字符串。
     *
     * @param data         待加密的明文数据。这是需要被加密保护的数据。
     * @param resultEncode 结果编码函数，接收加密后的字节数组并返回一个字符串。这允许调用者自定义结果的格式（例如 Base64 编码）。
     * @return 加密后的字符串。返回的结果根据 resultEncode 函数定义的格式进行编码。
     * @throws RuntimeException 如果加密过程中发生任何错误，将抛出包含原始异常信息的 RuntimeException。
     */
    public static String executeEncryptionByWcspLightDataServiceCommon(String data, Function<byte[], String> resultEncode) {
        if (log.isDebugEnabled()) {
            log.debug("加密前数据:{}", data);
        }
        LightDataService lightDataService = null;
        boolean isActive = true;
        try {
            // getKeyId sits inside the try so that an uninitialized context also surfaces as the
            // wrapped RuntimeException. lightDataService then stays null and the finally block
            // does nothing.
            lightDataService = getLightDataService(wcspCryptoServicePlatformPool, getKeyId());
            // 使用 LightDataService 进行加密操作并返回结果
            byte[] encryptData = lightDataService.encrypt(ConversionUtils.Data.fromUTF8String(data));
            // 通过 resultEncode 函数将加密后的字节数组转换为字符串并返回
            return resultEncode.apply(encryptData);
        } catch (Exception e) {
            // Any exception hands the platform back with isActive false, including one thrown by
            // resultEncode after encryption succeeded.
            isActive = false;
            log.error("加密操作失败", e);
            // 将异常包装为 RuntimeException 抛出，以便上层调用者能够处理加密失败的情况
            throw new RuntimeException("executeEncryptionByWcspLightDataServiceCommon", e);
        } finally {
            // Runs only if a service was obtained, so a failed borrow returns nothing to the pool.
            if (Objects.nonNull(lightDataService)) {
                // The thread-local entry is cleared before the platform goes back to the pool.
                // This thread therefore never keeps a service whose platform another thread may
                // borrow. It also means the cache in getLightDataService never holds a value
                // between calls.
                lightDataServiceThreadLocal.remove();
                wcspCryptoServicePlatformPool.returnObject(lightDataService.platform(), isActive);
            }
        }
    }

    /**
     * 使用 WCSP Light 数据服务执行解密操作。
     * <p>
     * 此方法利用 WCSP 平台的 LightDataService 来解密给定的加密数据。
     * 它首先将加密的数据转换为字节数组，然后调用 LightDataService 的解密方法进行解密，
     * 最后将解密后的字节数组转换为 UTF-8 字符串返回。
     *
     * @param data        待解密的数据。这是一个经过加密处理的数据，需要对其进行解密以获取原始信息。
     * @param paramEncode 参数编码函数，用于定义如何将字符串转换为字节数组。这允许调用者自定义编码策略，例如十六进制或 Base64 解码。
     * @return 解密后的明文字符串。解密完成后，数据将被转换回其原始的文本形式。
     * @throws RuntimeException 如果解密过程中发生任何错误，将抛出包含原始异常信息的 RuntimeException。
     */
    public static String executeDecryptionByWcspLightDataServiceCommon(String data, Function<String, byte[]> paramEncode) {
        if (log.isDebugEnabled()) {
            log.debug("解密前数据:{}", data);
        }
        LightDataService lightDataService = null;
        boolean isActive = true;
        try {
            lightDataService = getLightDataService(wcspCryptoServicePlatformPool, getKeyId());
            // paramEncode must mirror the encoder used at encryption. Malformed Base64 or hex
            // throws inside the try and is reported as a decryption failure with isActive false.
            byte[] decryptBytes = lightDataService.decrypt(paramEncode.apply(data));
            // UTF-8 matches fromUTF8String on the encrypt side, so text round-trips unchanged.
            return ConversionUtils.Data.toUTF8String(decryptBytes);
        } catch (Exception e) {
            isActive = false;
            log.error("解密操作失败", e);
            throw new RuntimeException("executeDecryptionByWcspLightDataServiceCommon", e);
        } finally {
            if (Objects.nonNull(lightDataService)) {
                lightDataServiceThreadLocal.remove();
                wcspCryptoServicePlatformPool.returnObject(lightDataService.platform(), isActive);
            }
        }
    }

    /**
     * 使用 WCSP Light 数据服务将给定的明文数据加密为 Base64 编码的字符串。
     * <p>
     * 此方法利用 WCSP 平台的 LightDataService 来加密给定的明文数据，并将加密后的字节数组转换为 Base64 编码的字符串返回。
     * 它通过调用 executeEncryptionByWcspLightDataServiceCommon 方法来实现加密，并使用 ConversionUtils 类中的工具方法进行编码转换。
     *
     * @param data 待加密的明文数据。这是需要被加密保护的数据。
     * @return 加密后的 Base64 编码字符串。返回的结果是加密后的字节数组经过 Base64 编码得到的字符串表示形式。
     * @throws RuntimeException 如果加密过程中发生任何错误，将抛出包含原始异常信息的 RuntimeException。
     */
    public static String encryptByWcspLightDataService(String data) {
        // Decrypt this output with decryptByWcspLightDataService.
        return executeEncryptionByWcspLightDataServiceCommon(data, ConversionUtils.Data::toBase64String);
    }

    /**
     * 使用 WCSP Light 数据服务将给定的明文数据加密为十六进制编码的字符串。
     * <p>
     * 此方法利用 WCSP 平台的 LightDataService 来加密给定的明文数据，并将加密后的字节数组转换为十六进制编码的字符串返回。
     * 它通过调用 executeEncryptionByWcspLightDataServiceCommon 方法来实现加密，并使用 ConversionUtils 类中的工具方法进行编码转换。
     *
     * @param data 待加密的明文数据。这是需要被加密保护的数据。
     * @return 加密后的十六进制编码字符串。返回的结果是加密后的字节数组经过十六进制编码得到的字符串表示形式。
     * @throws RuntimeException 如果加密过程中发生任何错误，将抛出包含原始异常信息的 RuntimeException。
     */
    public static String encryptByWcspLightDataServiceHex(String data) {
        // Decrypt this output with decryptByWcspLightDataServiceHex; the Base64 variant cannot
        // read it.
        return executeEncryptionByWcspLightDataServiceCommon(data, ConversionUtils.Data::toHexString);
    }

    /**
     * 使用 WCSP Light 数据服务将给定的 Base64 编码的加密数据解密为明文字符串。
     * <p>
     * 此方法利用 WCSP 平台的 LightDataService 来解密给定的 Base64 编码的加密数据，并将解密后的字节数组转换为明文字符串返回。
     * 它通过调用 executeDecryptionByWcspLightDataServiceCommon 方法来实现解密，并使用 ConversionUtils 类中的工具方法进行解码转换。
     *
     * @param data 待解密的 Base64 编码的加密数据。这是需要被解密以恢复原始信息的数据。
     * @return 解密后的明文字符串。返回的结果是解密后的字节数组转换为 UTF-8 字符串得到的字符串表示形式。
     * @throws RuntimeException 如果解密过程中发生任何错误，将抛出包含原始异常信息的 RuntimeException。
     */
    public static String decryptByWcspLightDataService(String data) {
        return executeDecryptionByWcspLightDataServiceCommon(data, ConversionUtils.Data::fromBase64String);
    }

    /**
     * 使用 WCSP Light 数据服务将给定的十六进制编码的加密数据解密为明文字符串。
     * <p>
     * 此方法利用 WCSP 平台的 LightDataService 来解密给定的十六进制编码的加密数据，并将解密后的字节数组转换为明文字符串返回。
     * 它通过调用 executeDecryptionByWcspLightDataServiceCommon 方法来实现解密，并使用 ConversionUtils 类中的工具方法进行解码转换。
     *
     * @param data 待解密的十六进制编码的加密数据。这是需要被解密以恢复原始信息的数据。
     * @return 解密后的明文字符串。返回的结果是解密后的字节数组转换为 UTF-8 字符串得到的字符串表示形式。
     * @throws RuntimeException 如果解密过程中发生任何错误，将抛出包含原始异常信息的 RuntimeException。
     */
    public static String decryptByWcspLightDataServiceHex(String data) {
        // The input must be the hex form produced by encryptByWcspLightDataServiceHex.
        return executeDecryptionByWcspLightDataServiceCommon(data, ConversionUtils.Data::fromHexString);
    }
}
