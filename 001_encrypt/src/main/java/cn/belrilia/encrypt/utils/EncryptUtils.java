package cn.belrilia.encrypt.utils;

import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;

import java.util.Map;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * 加解密工具入口。<br>
 * 不可逆 / rsa / sm2 / aes / sm4 加解密委托给 NotSpecifiedEncryptUtils，wcsp 密码机加解密委托给 WcspEncryptUtils。<br>
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class EncryptUtils {

    /**
     * 密文标识标签前缀
     */
    public static final String TAG_PREFIX = "VI*D#S";

    /**
     * 密文标识标签前缀长度
     */
    public static final int TAG_PREFIX_LENGTH = 6;

    /**
     * 密文结合密文标识标签长度预设值
     */
    public static final int COMPLETE_TAG_LENGTH = 14;

    /**
     * 默认密文长度预设值
     */
    public static final int CIPHERTEXT_LENGTH = 24;

    public static final String SM4 = "SM4";

    /**
     * 默认的wcsp密码机服务名
     */
    public static final String WCSP_LIGHT_DATA_SERVICE = "WCSP_LIGHT_DATA_SERVICE";

    public static final String PUBLIC_KEY = "publicKey";

    public static final String PRIVATE_KEY = "privateKey";

    /**
     * 使用 MD5 加密。<br>
     *
     * @param data 待加密数据
     * @return 待加密数据进行单向不可逆处理后的数据
     */
    public static String encryptByMd5(String data) {
        // All non-wcsp methods below pass their arguments unchanged to NotSpecifiedEncryptUtils.
        // This class adds no null or empty checks, so that behaviour comes from the delegate.
        return NotSpecifiedEncryptUtils.encryptByMd5(data);
    }

    /**
     * 使用 SHA-256 加密。<br>
     *
     * @param data 待加密数据
     * @return 待加密数据进行单向不可逆处理后的数据
     */
    public static String encryptBySha256(String data) {
        return NotSpecifiedEncryptUtils.encryptBySha256(data);
    }

    /**
     * 使用 sm3 加密，加密生成 32 字节（256 bit）摘要。<br>
     *
     * @param data 待加密数据
     * @return 待加密数据进行单向不可逆处理后的数据
     */
    public static String encryptBySm3(String data) {
        return NotSpecifiedEncryptUtils.encryptBySm3(data);
    }

    /**
     * 使用 Base64 加密。<br>
     *
     * @param data 待加密数据
     * @return 待加密数据进行处理后的数据
     */
    public static String encryptByBase64(String data) {
        return NotSpecifiedEncryptUtils.encryptByBase64(data);
    }

    /**
     * 解码 Base64 数据。<br>
     *
     * @param data 待解密数据
     * @return 解密后的数据
     */
    public static String decryptByBase64(String data) {
        return NotSpecifiedEncryptUtils.decryptByBase64(data);
    }

    /**
     * 构建 RSA 密钥对数据。<br>
     *
     * @return 密钥对数据
     */
    public static Map<String, String> generateRsaKey() {
        return NotSpecifiedEncryptUtils.generateRsaKey();
    }

    /**
     * 使用 RSA 密钥对数据加密。<br>
     *
     * @param data      加密数据
     * @param publicKey 公钥密钥
     * @return 密文
     */
    public static String encryptByRsa(String data, String publicKey) {
        return NotSpecifiedEncryptUtils.encryptByRsa(data, publicKey);
    }

    /**
     * 使用 RSA 密钥对数据加密。<br>
     *
     * @param data      加密数据
     * @param publicKey 公钥密钥
     * @return 密文
     */
    public static String encryptByRsaHex(String data, String publicKey) {
        // Differs from encryptByRsa only in the text form of the output. There is a single
        // decryptByRsa for both forms, so which form it accepts is decided by the delegate. SM2,
        // AES and SM4 follow the same pattern.
        return NotSpecifiedEncryptUtils.encryptByRsaHex(data, publicKey);
    }

    /**
     * 使用 RSA 密钥对数据解密。<br>
     *
     * @param data       加密数据
     * @param privateKey 私钥密钥
     * @return 明文
     */
    public static String decryptByRsa(String data, String privateKey) {
        return NotSpecifiedEncryptUtils.decryptByRsa(data, privateKey);
    }

    /**
     * 构建 SM2 密钥对数据。<br>
     *
     * @return 密钥对数据
     */
    public static Map<String, String> generateSm2Key() {
        return NotSpecifiedEncryptUtils.generateSm2Key();
    }

    /**
     * 使用 SM2 密钥对数据加密。<br>
     *
     * @param data      加密数据
     * @param publicKey 公钥密钥
     * @return 密文
     */
    public static String encryptBySm2(String data, String publicKey) {
        return NotSpecifiedEncryptUtils.encryptBySm2(data, publicKey);
    }

    /**
     * 使用 SM2 密钥对数据加密。<br>
     *
     * @param data      加密数据
     * @param publicKey 公钥密钥
     * @return 密文
     */
    public static String encryptBySm2Hex(String data, String publicKey) {
        return NotSpecifiedEncryptUtils.encryptBySm2Hex(data, publicKey);
    }

    /**
     * 使用 SM2 密钥对数据解密。<br>
     *
     * @param data       加密数据
     * @param privateKey 私钥密钥
     * @return 明文
     */
    public static String decryptBySm2(String data, String privateKey) {
        return NotSpecifiedEncryptUtils.decryptBySm2(data, privateKey);
    }

    /**
     * 使用 AES 密钥对数据加密。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 密文
     */
    public static String encryptByAes(String data, String password) {
        return NotSpecifiedEncryptUtils.encryptByAes(data, password);
    }

    /**
     * 使用 AES 密钥对数据加密。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 密文
     */
    public static String encryptByAesHex(String data, String password) {
        return NotSpecifiedEncryptUtils.encryptByAesHex(data, password);
    }

    /**
     * 使用 AES 密钥对数据解密。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 明文
     */
    public static String decryptByAes(String data, String password) {
        return NotSpecifiedEncryptUtils.decryptByAes(data, password);
    }

    /**
     * 使用 sm4 密钥对数据加密。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 密文
     */
    public static String encryptBySm4(String data, String password) {
        return NotSpecifiedEncryptUtils.encryptBySm4(data, password);
    }

    /**
     * 使用 sm4 密钥对数据加密。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 密文
     */
    public static String encryptBySm4Hex(String data, String password) {
        return NotSpecifiedEncryptUtils.encryptBySm4Hex(data, password);
    }

    /**
     * 使用 sm4 密钥对数据解密。<br>
     *
     * @param data     解密数据
     * @param password 密码
     * @return 明文
     */
    public static String decryptBySm4(String data, String password) {
        return NotSpecifiedEncryptUtils.decryptBySm4(data, password);
    }

    /**
     * 初始化 wcsp 资源。<br>
     *
     * @param wcspCryptoServicePlatformPool wcsp云密码机数据源
     */
    public static void wcspInitialize(WcspCryptoServicePlatformPool wcspCryptoServicePlatformPool) {
        // Must run before any wcsp encrypt or decrypt call and before getWcspVersion. Until then
        // the delegate's pool and context are null.
        WcspEncryptUtils.initialize(wcspCryptoServicePlatformPool);
    }

    /**
     * 关闭 wcsp 资源。<br>
     */
    public static void wcspClose() {
        // Closes the pool given to wcspInitialize. If that was never called, only a log line is
        // written.
        WcspEncryptUtils.close();
    }

    /**
     * 获取 wcsp 版本。<br>
     *
     * @return 版本
     */
    public static String getWcspVersion() {
        // Throws NullPointerException if called before wcspInitialize, because it reads the
        // context set there.
        return WcspEncryptUtils.getWcspVersion();
    }

    /**
     * 使用 wcsp 密码机加密数据。<br>
     *
     * @param data         需要加密的数据
     * @param resultEncode 加密结果处理
     * @return 加密后的数据
     */
    public static String executeEncryptionByWcspLightDataServiceCommon(String data, Function<byte[], String> resultEncode) {
        // resultEncode fixes the text form of the ciphertext. Decryption must later use the
        // matching decoder, for example Base64 output with a Base64 paramEncode.
        return WcspEncryptUtils.executeEncryptionByWcspLightDataServiceCommon(data, resultEncode);
    }

    /**
     * 使用 wcsp 密码机解密数据。<br>
     *
     * @param data            需要解密数据
     * @param paramEncode     密文参数处理
     * @return 解密后的数据
     */
    public static String executeDecryptionByWcspLightDataServiceCommon(String data, Function<String, byte[]> paramEncode) {
        // Any failure arrives as a RuntimeException wrapping the cause, including paramEncode
        // rejecting malformed input.
        return WcspEncryptUtils.executeDecryptionByWcspLightDataServiceCommon(data, paramEncode);
    }

    /**
     * 使用 wcsp 密码机加密数据，结果为 Base64 编码。<br>
     *
     * @param data 需要加密的数据
     * @return 加密后的数据
     */
    public static String encryptByWcspLightDataService(String data) {
        // Only decryptByWcspLightDataService can read this output; the Hex decrypt variant cannot
        // decode it.
        return WcspEncryptUtils.encryptByWcspLightDataService(data);
    }

    /**
     * 使用 wcsp 密码机加密数据，结果为十六进制编码。<br>
     *
     * @param data 需要加密的数据
     * @return 加密后的数据
     */
    public static String encryptByWcspLightDataServiceHex(String data) {
        // Only decryptByWcspLightDataServiceHex can read this output.
        return WcspEncryptUtils.encryptByWcspLightDataServiceHex(data);
    }

    /**
     * 使用 wcsp 密码机解密 Base64 编码的数据。<br>
     *
     * @param data            需要解密数据
     * @return 解密后的数据
     */
    public static String decryptByWcspLightDataService(String data) {
        return WcspEncryptUtils.decryptByWcspLightDataService(data);
    }

    /**
     * 使用 wcsp 密码机解密十六进制编码的数据。<br>
     *
     * @param data            需要解密数据
     * @return 解密后的数据
     */
    public static String decryptByWcspLightDataServiceHex(String data) {
        return WcspEncryptUtils.decryptByWcspLightDataServiceHex(data);
    }
}
