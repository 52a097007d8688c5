/*
 * Stand-in for the vendor SDK of the wcsp cloud cipher machine, which cannot be had here.
 * It encrypts in process with the JDK's AES/GCM under a key derived from the platform's secret and the key id.
 */
package cn.com.westone.wcspsdk.typicalservice;

import cn.com.westone.wcspsdk.CryptoServicePlatform;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 轻量数据加解密服务（替身）。<br>
 * 密文为 12 字节随机 IV 加 AES/GCM 密文，换密钥或密文被改动时解密抛出异常。<br>
 * 密钥标识为空时创建实例抛出异常。<br>
 */
public class LightDataService {
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CryptoServicePlatform platform;
    private final SecretKeySpec key;

    private LightDataService(CryptoServicePlatform platform, SecretKeySpec key) {
        this.platform = platform;
        this.key = key;
    }

    public static LightDataService getInstance(CryptoServicePlatform platform, String keyId) throws GeneralSecurityException {
        if (keyId == null || keyId.isBlank()) {
            throw new GeneralSecurityException("key id is blank");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((platform.getSecret() + "/" + keyId).getBytes(StandardCharsets.UTF_8));
        return new LightDataService(platform, new SecretKeySpec(digest, "AES"));
    }

    public CryptoServicePlatform platform() {
        return platform;
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        if (data.length < IV_LENGTH + TAG_LENGTH) {
            throw new GeneralSecurityException("ciphertext too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
