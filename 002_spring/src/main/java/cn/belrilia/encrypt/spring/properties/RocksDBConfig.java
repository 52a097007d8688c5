/*
 * Manages one embedded RocksDB store in a configured directory. Instances are built only through
 * the dataDir constructor, because the no-arg one is private. init must run, either through
 * @PostConstruct or an explicit call, before getRocksDB. It loads the native library, creates the
 * directory, and opens the store with tuned Options. destroy closes the store and then its
 * Options. Static helpers convert keys and values to and from UTF-8 bytes.
 */
package cn.belrilia.encrypt.spring.properties;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.rocksdb.CompressionType;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;

/**
 * RocksDB配置类
 * 提供RocksDB实例的创建和管理
 *
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class RocksDBConfig {

    /**
     * RocksDB数据目录路径
     */
    @Getter
    @Setter
    private String dataDir;

    /**
     * RocksDB实例
     */
    private RocksDB rocksDB;

    /**
     * RocksDB选项
     */
    private Options options;

    public RocksDBConfig(String dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * 初始化RocksDB
     */
    @PostConstruct
    public void init() {
        // Any failure releases what was opened and is rethrown unchecked, so the bean fails to
        // start instead of leaving rocksDB null; destroy does not run for a bean that failed.
        try {
            // 加载RocksDB库
            RocksDB.loadLibrary();

            // 创建数据目录
            File dataDirFile = new File(dataDir);
            // If mkdirs fails, that is only logged; RocksDB.open then throws and the catch below
            // handles it.
            if (!dataDirFile.exists()) {
                boolean created = dataDirFile.mkdirs();
                log.info("RocksDB数据目录创建{}", created ? "成功" : "失败");
            }

            // 创建选项
            options = new Options();
            // Creates an empty store on first start instead of failing on a missing database.
            options.setCreateIfMissing(true);
            options.setMaxOpenFiles(10000);
            // 64 * 1024 * 1024 = 67,108,864 bytes per memtable.
            options.setWriteBufferSize(64 * 1024 * 1024); // 64MB
            // Allows up to four memtables in memory, and a flush waits until at least two can be
            // merged.
            options.setMaxWriteBufferNumber(4);
            options.setMinWriteBufferNumberToMerge(2);
            options.setTargetFileSizeBase(64 * 1024 * 1024); // 64MB
            // Upper levels use fast LZ4, while the bottommost level, which holds most of the data,
            // uses denser ZSTD.
            options.setCompressionType(CompressionType.LZ4_COMPRESSION);
            options.setBottommostCompressionType(CompressionType.ZSTD_COMPRESSION);

            // 打开数据库
            rocksDB = RocksDB.open(options, dataDir);

            log.info("RocksDB初始化成功，数据目录：{}", dataDir);
        } catch (Exception e) {
            log.error("RocksDB初始化失败", e);
            // If open failed, rocksDB is still null, so only the Options object gets closed.
            destroy();
            throw new RuntimeException("RocksDB初始化失败", e);
        }
    }

    /**
     * 获取RocksDB实例
     */
    public RocksDB getRocksDB() {
        // Guards against use before init runs or after init failed.
        if (rocksDB == null) {
            throw new IllegalStateException("RocksDB未初始化");
        }
        return rocksDB;
    }

    /**
     * 销毁资源
     */
    @PreDestroy
    public void destroy() {
        // The store is closed before the Options it was opened with.
        if (rocksDB != null) {
            rocksDB.close();
            log.info("RocksDB已关闭");
        }
        if (options != null) {
            options.close();
        }
    }

    /**
     * 将字符串转换为字节数组
     */
    public static byte[] stringToBytes(String str) {
        // A null str throws NullPointerException.
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 将字节数组转换为字符串
     */
    public static String bytesToString(byte[] bytes) {
        // A null array passes through as null, so a lookup with no value stays null.
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }
}
