/*
 * Runs SpringEncryptUtils under the wcsp algorithm with a RocksDB store in a class-wide temporary
 * directory. The last test closes the context and starts a new one on the same directory, which
 * shows that stored mappings outlive the context.
 */
package cn.belrilia.encrypt.spring;

import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;
import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;
import cn.belrilia.encrypt.utils.EncryptUtils;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpringEncryptUtilsWcspTest {

    @TempDir
    static Path dataDir;

    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        context = TestApplication.start(dataDir, EncryptUtils.WCSP_LIGHT_DATA_SERVICE);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void encryptTagsWithWcspVersionAndDecryptGivesTextBack() {
        String ciphertext = SpringEncryptUtils.encrypt("张三");
        // TestApplication sets no wcsp version property; the expected prefix is the version string
        // of groupConfigs[2].
        assertTrue(ciphertext.startsWith("VI*D#S20250721"));
        // After the tag of COMPLETE_TAG_LENGTH characters, the rest is plain wcsp Base64
        // ciphertext.
        assertEquals("张三", EncryptUtils.decryptByWcspLightDataService(ciphertext.substring(EncryptUtils.COMPLETE_TAG_LENGTH)));
        assertEquals("张三", SpringEncryptUtils.decrypt(ciphertext));
    }

    @Test
    void textOver1023Utf8BytesThrows() {
        // Each 汉 takes 3 UTF-8 bytes: 341 × 3 = 1023 bytes is accepted, and 342 × 3 = 1026 bytes
        // is rejected.
        assertEquals("汉".repeat(341), SpringEncryptUtils.decrypt(SpringEncryptUtils.encrypt("汉".repeat(341))));
        assertThrows(IllegalArgumentException.class, () -> SpringEncryptUtils.encrypt("汉".repeat(342)));
    }

    /**
     * Runs last: after the restart SpringEncryptUtils still holds the first context's executor.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void storeAnswersLaterCallsAlsoAfterRestart() {
        String ciphertext = SpringEncryptUtils.encrypt("王五");
        // A fresh wcsp encryption differs from the first result, so a later identical result must
        // come from the store.
        assertNotEquals(ciphertext, EncryptUtils.getWcspVersion() + EncryptUtils.encryptByWcspLightDataService("王五"));
        WcspCryptoServicePlatformPool pool = context.getBean(WcspCryptoServicePlatformPool.class);
        ExecutorService executor = context.getBean("scheduledExecutorService", ExecutorService.class);

        context.close();
        assertTrue(executor.isTerminated());
        // Closing the context must run the close listener, which terminates the scheduler and
        // closes the pool.
        assertTrue(pool.isClosed());

        // Reassigning context lets @AfterAll close the new one. dataDir is unchanged, so the
        // RocksDB data from the first context is reused.
        context = TestApplication.start(dataDir, EncryptUtils.WCSP_LIGHT_DATA_SERVICE);
        assertEquals(ciphertext, SpringEncryptUtils.encrypt("王五"));
        assertEquals("王五", SpringEncryptUtils.decrypt(ciphertext));
    }
}
