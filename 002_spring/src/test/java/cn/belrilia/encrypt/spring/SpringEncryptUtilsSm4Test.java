/*
 * Starts one context with the SM4 algorithm and a RocksDB store in a temporary directory, then
 * checks SpringEncryptUtils against it. All tests share that context and SpringEncryptUtils'
 * static state. Tests that change the shared properties or the store restore them in finally, so
 * later tests see the original setup.
 */
package cn.belrilia.encrypt.spring;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import cn.belrilia.encrypt.spring.properties.FieldEncryptorProperties;
import cn.belrilia.encrypt.spring.service.RocksDBEncryptService;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.encrypt.utils.EncryptUtils;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SpringEncryptUtilsSm4Test {

    @TempDir
    static Path dataDir;

    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        context = TestApplication.start(dataDir, EncryptUtils.SM4);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void startBindsSettingsAndHandsOnTheStore() {
        // Shows that the auto-configuration handed the store and the scheduler to
        // SpringEncryptUtils, and that no wcsp pool exists under SM4.
        assertSame(context.getBean(RocksDBEncryptService.class), SpringEncryptUtils.getEsEncryptService());
        assertSame(context.getBean("scheduledExecutorService"), SpringEncryptUtils.getScheduledExecutorService());
        assertEquals(EncryptUtils.SM4, SpringEncryptUtils.getFieldEncryptorProperties().getAlgorithm());
        assertFalse(context.containsBean("wcspCryptoServicePlatformPool"));
    }

    @Test
    void encryptTagsWithNewestGroupAndDecryptGivesTextBack() {
        // Input is trimmed before encryption: " 张三 " is encrypted as 张三. The exact comparison also
        // relies on SM4 giving the same ciphertext for the same text and key.
        String ciphertext = SpringEncryptUtils.encrypt(" 张三 ");
        // The expected group is the one TestApplication calls NEWEST. It is not the last entry in
        // groupConfigs, so the group is not picked by list order.
        assertEquals(TestApplication.NEWEST_VERSION + EncryptUtils.encryptBySm4("张三", TestApplication.NEWEST_PASSWORD), ciphertext);
        assertEquals("张三", SpringEncryptUtils.decrypt(ciphertext));
        String olderCiphertext = TestApplication.OLDER_VERSION + EncryptUtils.encryptBySm4("张三", TestApplication.OLDER_PASSWORD);
        // Ciphertext tagged with an older group still decrypts, so decryption picks the password
        // by the tag, not by the newest group.
        assertEquals("张三", SpringEncryptUtils.decrypt(olderCiphertext));
    }

    @Test
    void inputComesBackUnchangedWhenBlankTaggedUntaggedOrDisabled() {
        String tagged = SpringEncryptUtils.encrypt("李四");
        assertEquals(" ", SpringEncryptUtils.encrypt(" "));
        // Already-tagged input is not encrypted a second time.
        assertEquals(tagged, SpringEncryptUtils.encrypt(tagged));
        assertEquals("李四", SpringEncryptUtils.decrypt("李四"));
        // A tag with nothing after it comes back as it is.
        assertEquals(TestApplication.NEWEST_VERSION, SpringEncryptUtils.decrypt(TestApplication.NEWEST_VERSION));

        FieldEncryptorProperties properties = SpringEncryptUtils.getFieldEncryptorProperties();
        // The properties object is shared with every other test, hence the restore in finally.
        properties.setEnabled(false);
        try {
            assertEquals("李四", SpringEncryptUtils.encrypt("李四"));
            assertEquals(tagged, SpringEncryptUtils.decrypt(tagged));
        } finally {
            properties.setEnabled(true);
        }
    }

    @Test
    void storeFailureLogsNoPlaintext() throws InterruptedException {
        Logger logger = (Logger) LoggerFactory.getLogger(SpringEncryptUtils.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        // Without a store every store call fails, yet the round trip must still succeed from the
        // cipher alone.
        SpringEncryptUtils.setEsEncryptService(null);
        try {
            assertEquals("赵六", SpringEncryptUtils.decrypt(SpringEncryptUtils.encrypt("赵六")));
            // two failed lookups and two failed asynchronous writes
            for (int i = 0; i < 50 && appender.list.size() < 4; i++) {
                // The writes run on the scheduler, so the test polls for up to 50 × 100 ms = 5
                // seconds for their log events.
                Thread.sleep(100);
            }
            assertEquals(4, appender.list.size());
            // Every failure message must leave out the plaintext.
            appender.list.forEach(event -> assertFalse(event.getFormattedMessage().contains("赵六")));
        } finally {
            logger.detachAppender(appender);
            SpringEncryptUtils.setEsEncryptService(context.getBean(RocksDBEncryptService.class));
        }
    }

    @Test
    void unknownAlgorithmThrows() {
        FieldEncryptorProperties properties = SpringEncryptUtils.getFieldEncryptorProperties();
        properties.setAlgorithm("DES");
        try {
            assertThrows(IllegalArgumentException.class, () -> SpringEncryptUtils.encrypt("王五"));
            assertThrows(IllegalArgumentException.class,
                    () -> SpringEncryptUtils.decrypt(TestApplication.NEWEST_VERSION + "AAAAAAAAAAAAAAAAAAAAAA=="));
        } finally {
            properties.setAlgorithm(EncryptUtils.SM4);
        }
    }

    @Test
    void rocksDBEncryptServiceMapsBothWays() {
        RocksDBEncryptService service = context.getBean(RocksDBEncryptService.class);
        service.selfInspection();
        service.addCiphertext("sm4-form", "stored-ciphertext");
        assertEquals("stored-ciphertext", service.getCiphertext("sm4-form"));
        assertEquals("sm4-form", service.getPlaintext("stored-ciphertext"));
        // A ciphertext used as a plaintext key finds nothing, so the two lookup directions are
        // kept apart.
        assertNull(service.getCiphertext("stored-ciphertext"));
    }
}
