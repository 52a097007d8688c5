/*
 * Keeps a two-way lookup between two strings in a single RocksDB store. addCiphertext writes a
 * forward entry and a reverse entry, getCiphertext reads the forward entry and getPlaintext reads
 * the reverse one. All three share one read-write lock, so no read through this object runs
 * between the two writes of an add. RocksDB failures are logged and swallowed: adds return quietly
 * and lookups return null, while selfInspection turns any failure into a RuntimeException.
 */
package cn.belrilia.encrypt.spring.service;

import cn.belrilia.encrypt.spring.properties.RocksDBConfig;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.rocksdb.RocksDBException;

/**
 * RocksDB加密服务实现
 * 使用RocksDB高性能键值存储实现加密数据的映射和查询
 * <p>
 * 设计原则：
 * 1. 使用单一数据库存储plaintext->ciphertext和ciphertext->plaintext映射
 * 2. 使用不同的key前缀来区分双向映射
 * 3. 错误时返回null，让上层统一处理
 * </p>
 *
 * @see EsEncryptService
 * @see RocksDBConfig
 */
@Slf4j
@RequiredArgsConstructor
public class RocksDBEncryptService implements EsEncryptService {

    /**
     * Asked for the database handle on every operation rather than cached; its static
     * stringToBytes and bytesToString helpers convert keys and values in both directions.
     */
    private final RocksDBConfig rocksDBConfig;

    /**
     * Writers take the exclusive lock and both lookups take the shared one, so many reads can run
     * together but none runs between the two puts of an add; the lock covers only access through
     * this instance.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Both directions live in one key space, so the prefix keeps them apart: adding ("abc", "XYZ")
     * stores "plaintext:abc" mapping to "XYZ" and "ciphertext:XYZ" mapping to "abc", even if "abc"
     * is also stored somewhere as a ciphertext.
     */
    private static final String PLAINTEXT_PREFIX = "plaintext:";
    private static final String CIPHERTEXT_PREFIX = "ciphertext:";

    /**
     * RocksDB加密服务自检
     * 检查RocksDB连接和基本操作功能
     *
     */
    @Override
    public void selfInspection() {
        // This writes a real test_key/test_value pair into the store. RocksDB errors are logged
        // inside addCiphertext and getCiphertext and not rethrown, so a read-back other than
        // test_value is thrown here; it and any other exception become a RuntimeException.
        try {
            String testKey = "test_key";
            String testValue = "test_value";

            addCiphertext(testKey, testValue);
            String result = getCiphertext(testKey);
            if (!testValue.equals(result)) {
                throw new IllegalStateException("RocksDB自检读回值不一致：" + result);
            }

            log.info("[RocksDB] [自检] [success] [info] [unknown] testResult={}", result);
        } catch (Exception e) {
            log.error("[RocksDB] [自检] [failure] [error] [unknown] errorMsg={} exceptionClass={}",
                    e.getMessage(), e.getClass().getSimpleName(), e);
            throw new RuntimeException("RocksDB服务自检失败", e);
        }
    }

    /**
     * 添加加密映射到RocksDB
     * 将plaintext和ciphertext的双向映射存储到RocksDB中
     *
     * @param plaintext  明文
     * @param ciphertext 密文
     *
     */
    @Override
    public void addCiphertext(String plaintext, String ciphertext) {
        // A null on either side skips both writes silently, with no log line and no exception.
        if (plaintext == null || ciphertext == null) {
            return;
        }

        try {
            readWriteLock.writeLock().lock();

            // plaintext -> ciphertext
            String plaintextKey = PLAINTEXT_PREFIX + plaintext;
            // Re-adding a plaintext overwrites its forward entry but leaves the old reverse entry:
            // after ("a", "X") then ("a", "Y"), getCiphertext("a") gives "Y", while
            // getPlaintext("X") and getPlaintext("Y") both give "a".
            rocksDBConfig.getRocksDB().put(
                    RocksDBConfig.stringToBytes(plaintextKey),
                    RocksDBConfig.stringToBytes(ciphertext)
            );

            // ciphertext -> plaintext
            String ciphertextKey = CIPHERTEXT_PREFIX + ciphertext;
            // The two puts are separate writes, so if this one throws, the forward entry written
            // above stays while the reverse lookup finds nothing; the exception is only logged.
            rocksDBConfig.getRocksDB().put(
                    RocksDBConfig.stringToBytes(ciphertextKey),
                    RocksDBConfig.stringToBytes(plaintext)
            );

            if (log.isDebugEnabled()) {
                log.debug("[RocksDB] [添加密文] [success] [debug] [unknown] plaintext={} ciphertext={}",
                        plaintext, ciphertext);
            }
        } catch (RocksDBException e) {
            log.error("[RocksDB] [添加密文] [failure] [error] [unknown] plaintext={} ciphertext={} errorMsg={} exceptionClass={}",
                    plaintext, ciphertext, e.getMessage(), e.getClass().getSimpleName(), e);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * 获取密文
     * 根据明文从RocksDB中检索对应的密文
     *
     * @param plaintext 明文
     *
     * @return 密文，失败时返回null
     */
    @Override
    public String getCiphertext(String plaintext) {
        if (plaintext == null) {
            return null;
        }

        try {
            readWriteLock.readLock().lock();

            String plaintextKey = PLAINTEXT_PREFIX + plaintext;
            // RocksDB get returns null when the key is absent, and that null goes straight to
            // bytesToString, which decides what a miss yields; a RocksDBException yields null
            // instead.
            byte[] valueBytes = rocksDBConfig.getRocksDB().get(
                    RocksDBConfig.stringToBytes(plaintextKey)
            );

            String result = RocksDBConfig.bytesToString(valueBytes);
            if (log.isDebugEnabled()) {
                log.debug("[RocksDB] [获取密文] [success] [debug] [unknown] plaintext={} ciphertext={}",
                        plaintext, result);
            }

            return result;
        } catch (RocksDBException e) {
            log.error("[RocksDB] [获取密文] [failure] [error] [unknown] plaintext={} errorMsg={} exceptionClass={}",
                    plaintext, e.getMessage(), e.getClass().getSimpleName(), e);
            return null;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * 获取明文
     * 根据密文从RocksDB中检索对应的明文
     *
     * @param ciphertext 密文
     *
     * @return 明文，失败时返回null
     */
    @Override
    public String getPlaintext(String ciphertext) {
        if (ciphertext == null) {
            return null;
        }

        try {
            readWriteLock.readLock().lock();

            // Mirrors getCiphertext with the reverse prefix under the same shared lock, so it
            // finds only values that addCiphertext stored as ciphertexts.
            String ciphertextKey = CIPHERTEXT_PREFIX + ciphertext;
            byte[] valueBytes = rocksDBConfig.getRocksDB().get(
                    RocksDBConfig.stringToBytes(ciphertextKey)
            );

            String result = RocksDBConfig.bytesToString(valueBytes);
            if (log.isDebugEnabled()) {
                log.debug("[RocksDB] [获取明文] [success] [debug] [unknown] ciphertext={} plaintext={}",
                        ciphertext, result);
            }

            return result;
        } catch (RocksDBException e) {
            log.error("[RocksDB] [获取明文] [failure] [error] [unknown] ciphertext={} errorMsg={} exceptionClass={}",
                    ciphertext, e.getMessage(), e.getClass().getSimpleName(), e);
            return null;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }
}
