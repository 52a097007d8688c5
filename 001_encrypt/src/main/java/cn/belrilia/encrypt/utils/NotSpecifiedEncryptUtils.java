package cn.belrilia.encrypt.utils;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.AbstractAsymmetricCrypto;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.asymmetric.SM2;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * 不可逆 / Base64 / rsa / sm2 / aes / sm4 加解密实现。<br>
 * 密钥均为 Base64 编码；密文为 Base64 或十六进制编码，解密方法两种形式均可读取。<br>
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NotSpecifiedEncryptUtils {

    /**
     * 使用 MD5 加密。<br>
     *
     * @param data 待加密数据
     * @return 小写十六进制摘要
     */
    public static String encryptByMd5(String data) {
        return SecureUtil.md5(data);
    }

    /**
     * 使用 SHA-256 加密。<br>
     *
     * @param data 待加密数据
     * @return 小写十六进制摘要
     */
    public static String encryptBySha256(String data) {
        return SecureUtil.sha256(data);
    }

    /**
     * 使用 sm3 加密。<br>
     *
     * @param data 待加密数据
     * @return 小写十六进制摘要
     */
    public static String encryptBySm3(String data) {
        return SmUtil.sm3(data);
    }

    /**
     * 使用 Base64 加密。<br>
     *
     * @param data 待加密数据
     * @return UTF-8 字节的 Base64 编码
     */
    public static String encryptByBase64(String data) {
        return Base64.encode(data);
    }

    /**
     * 解码 Base64 数据。<br>
     *
     * @param data 待解密数据
     * @return UTF-8 明文
     */
    public static String decryptByBase64(String data) {
        return Base64.decodeStr(data);
    }

    /**
     * 构建 RSA 密钥对数据。<br>
     *
     * @return 密钥对数据
     */
    public static Map<String, String> generateRsaKey() {
        return toKeyMap(new RSA());
    }

    /**
     * 使用 RSA 公钥加密，结果为 Base64 编码。<br>
     *
     * @param data      加密数据
     * @param publicKey 公钥密钥
     * @return 密文
     */
    public static String encryptByRsa(String data, String publicKey) {
        return new RSA(null, publicKey).encryptBase64(data, KeyType.PublicKey);
    }

    /**
     * 使用 RSA 公钥加密，结果为十六进制编码。<br>
     *
     * @param data      加密数据
     * @param publicKey 公钥密钥
     * @return 密文
     */
    public static String encryptByRsaHex(String data, String publicKey) {
        return new RSA(null, publicKey).encryptHex(data, KeyType.PublicKey);
    }

    /**
     * 使用 RSA 私钥解密 Base64 或十六进制编码的密文。<br>
     *
     * @param data       加密数据
     * @param privateKey 私钥密钥
     * @return 明文
     */
    public static String decryptByRsa(String data, String privateKey) {
        return new RSA(privateKey, null).decryptStr(data, KeyType.PrivateKey);
    }

    /**
     * 构建 SM2 密钥对数据。<br>
     *
     * @return 密钥对数据
     */
    public static Map<String, String> generateSm2Key() {
        return toKeyMap(SmUtil.sm2());
    }

    /**
     * 使用 SM2 公钥加密，结果为 Base64 编码。<br>
     *
     * @param data      加密数据
     * @param publicKey 公钥密钥
     * @return 密文
     */
    public static String encryptBySm2(String data, String publicKey) {
        return new SM2(null, publicKey).encryptBase64(data, KeyType.PublicKey);
    }

    /**
     * 使用 SM2 公钥加密，结果为十六进制编码。<br>
     *
     * @param data      加密数据
     * @param publicKey 公钥密钥
     * @return 密文
     */
    public static String encryptBySm2Hex(String data, String publicKey) {
        return new SM2(null, publicKey).encryptHex(data, KeyType.PublicKey);
    }

    /**
     * 使用 SM2 私钥解密 Base64 或十六进制编码的密文。<br>
     *
     * @param data       加密数据
     * @param privateKey 私钥密钥
     * @return 明文
     */
    public static String decryptBySm2(String data, String privateKey) {
        return new SM2(privateKey, null).decryptStr(data, KeyType.PrivateKey);
    }

    /**
     * 使用 AES 加密，密码的 UTF-8 字节为密钥，结果为 Base64 编码。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 密文
     */
    public static String encryptByAes(String data, String password) {
        return SecureUtil.aes(StrUtil.utf8Bytes(password)).encryptBase64(data);
    }

    /**
     * 使用 AES 加密，密码的 UTF-8 字节为密钥，结果为十六进制编码。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 密文
     */
    public static String encryptByAesHex(String data, String password) {
        return SecureUtil.aes(StrUtil.utf8Bytes(password)).encryptHex(data);
    }

    /**
     * 使用 AES 解密 Base64 或十六进制编码的密文。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 明文
     */
    public static String decryptByAes(String data, String password) {
        return SecureUtil.aes(StrUtil.utf8Bytes(password)).decryptStr(data);
    }

    /**
     * 使用 sm4 加密，密码的 UTF-8 字节为密钥，结果为 Base64 编码。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 密文
     */
    public static String encryptBySm4(String data, String password) {
        return SmUtil.sm4(StrUtil.utf8Bytes(password)).encryptBase64(data);
    }

    /**
     * 使用 sm4 加密，密码的 UTF-8 字节为密钥，结果为十六进制编码。<br>
     *
     * @param data     加密数据
     * @param password 密码
     * @return 密文
     */
    public static String encryptBySm4Hex(String data, String password) {
        return SmUtil.sm4(StrUtil.utf8Bytes(password)).encryptHex(data);
    }

    /**
     * 使用 sm4 解密 Base64 或十六进制编码的密文。<br>
     *
     * @param data     解密数据
     * @param password 密码
     * @return 明文
     */
    public static String decryptBySm4(String data, String password) {
        return SmUtil.sm4(StrUtil.utf8Bytes(password)).decryptStr(data);
    }

    /**
     * 取出密钥对的 Base64 编码。<br>
     *
     * @param crypto 非对称加密对象
     * @return 密钥对数据
     */
    private static Map<String, String> toKeyMap(AbstractAsymmetricCrypto<?> crypto) {
        Map<String, String> keyMap = new HashMap<>(2);
        keyMap.put(EncryptUtils.PUBLIC_KEY, crypto.getPublicKeyBase64());
        keyMap.put(EncryptUtils.PRIVATE_KEY, crypto.getPrivateKeyBase64());
        return keyMap;
    }
}
