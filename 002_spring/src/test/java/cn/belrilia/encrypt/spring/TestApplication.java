/*
 * Hosts the starter for the tests and starts it with all settings passed as command-line
 * properties. The algorithm and the RocksDB directory vary per test class. There are three version
 * groups, plus the wcsp connection and key id settings needed when the algorithm is wcsp.
 */
package cn.belrilia.encrypt.spring;

import java.nio.file.Path;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Host application for the tests: the starter joins it through its auto-configuration.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {

    public static final String NEWEST_VERSION = "VI*D#S20250801";

    /**
     * Every group password is 16 ASCII characters, which makes a 16-byte SM4 key.
     */
    public static final String NEWEST_PASSWORD = "newest-password!";

    public static final String OLDER_VERSION = "VI*D#S20240101";

    public static final String OLDER_PASSWORD = "older-password!!";

    public static ConfigurableApplicationContext start(Path dataDir, String algorithm) {
        // Arguments starting with -- become command-line properties, which override the
        // application's own property files.
        return SpringApplication.run(TestApplication.class,
                "--mybatis-encryptor.enabled=true",
                "--mybatis-encryptor.middlewareEnabled=true",
                "--mybatis-encryptor.algorithm=" + algorithm,
                "--mybatis-encryptor.rocksDB.enabled=true",
                "--mybatis-encryptor.rocksDB.dataDir=" + dataDir,
                "--mybatis-encryptor.groupConfigs[0].version=" + OLDER_VERSION,
                "--mybatis-encryptor.groupConfigs[0].password=" + OLDER_PASSWORD,
                "--mybatis-encryptor.groupConfigs[1].version=" + NEWEST_VERSION,
                "--mybatis-encryptor.groupConfigs[1].password=" + NEWEST_PASSWORD,
                "--mybatis-encryptor.groupConfigs[2].version=VI*D#S20250721",
                "--mybatis-encryptor.groupConfigs[2].password=middle-password!",
                "--mybatis-encryptor.wcspUrl=http://localhost:8090",
                "--mybatis-encryptor.wcspSecret=test-secret",
                "--mybatis-encryptor.wcspKeyId=key-1");
    }
}
