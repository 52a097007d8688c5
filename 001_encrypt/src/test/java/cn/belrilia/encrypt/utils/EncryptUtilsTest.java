/*
 * Checks EncryptUtils end to end. The digests are checked against fixed hex values. Each
 * reversible algorithm is checked by a round trip through both its Base64 and hex ciphertext
 * forms. The wcsp path is run against a real WcspCryptoServicePlatformPool. EncryptUtils keeps the
 * wcsp pool statically, so each wcsp test installs its own pool with wcspInitialize and releases
 * it with wcspClose.
 */
package cn.belrilia.encrypt.utils;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.belrilia.encrypt.pool.WcspCryptoServicePlatformPool;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncryptUtilsTest {

    /**
     * Mixes Chinese characters with ASCII digits, so the round trips also cover multi-byte UTF-8
     * text.
     */
    private static final String TEXT = "身份证 110101";

    /**
     * Sixteen ASCII characters give a 16-byte key, which is the key size SM4 requires and a valid
     * AES-128 key.
     */
    private static final String PASSWORD = "0123456789abcdef";

    @Test
    void digestsAreHexOfUtf8Text() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.encryptByMd5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncryptUtils.encryptBySha256("abc"));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", EncryptUtils.encryptBySm3("abc"));
    }

    @Test
    void base64RoundTrip() {
        // The three bytes of abc fill exactly one Base64 group, so the output is four characters
        // with no padding.
        assertEquals("YWJj", EncryptUtils.encryptByBase64("abc"));
        assertEquals(TEXT, EncryptUtils.decryptByBase64(EncryptUtils.encryptByBase64(TEXT)));
    }

    @Test
    void rsaDecryptReadsBothForms() {
        Map<String, String> key = EncryptUtils.generateRsaKey();
        String publicKey = key.get(EncryptUtils.PUBLIC_KEY);
        assertEquals(TEXT, EncryptUtils.decryptByRsa(EncryptUtils.encryptByRsa(TEXT, publicKey), key.get(EncryptUtils.PRIVATE_KEY)));
        assertEquals(TEXT, EncryptUtils.decryptByRsa(EncryptUtils.encryptByRsaHex(TEXT, publicKey), key.get(EncryptUtils.PRIVATE_KEY)));
    }

    @Test
    void sm2DecryptReadsBothForms() {
        Map<String, String> key = EncryptUtils.generateSm2Key();
        String publicKey = key.get(EncryptUtils.PUBLIC_KEY);
        assertEquals(TEXT, EncryptUtils.decryptBySm2(EncryptUtils.encryptBySm2(TEXT, publicKey), key.get(EncryptUtils.PRIVATE_KEY)));
        assertEquals(TEXT, EncryptUtils.decryptBySm2(EncryptUtils.encryptBySm2Hex(TEXT, publicKey), key.get(EncryptUtils.PRIVATE_KEY)));
    }

    @Test
    void aesDecryptReadsBothForms() {
        assertEquals(TEXT, EncryptUtils.decryptByAes(EncryptUtils.encryptByAes(TEXT, PASSWORD), PASSWORD));
        assertEquals(TEXT, EncryptUtils.decryptByAes(EncryptUtils.encryptByAesHex(TEXT, PASSWORD), PASSWORD));
    }

    @Test
    void sm4DecryptReadsBothFormsAndShortTextFitsCiphertextLength() {
        // SM4 works in 16-byte blocks, so with block padding the 15 ASCII bytes fit one block,
        // whose Base64 form is 24 characters. The assertion ties CIPHERTEXT_LENGTH to that size;
        // one more byte of text would add a second block.
        assertEquals(EncryptUtils.CIPHERTEXT_LENGTH, EncryptUtils.encryptBySm4("15 bytes text!!", PASSWORD).length());
        assertEquals(TEXT, EncryptUtils.decryptBySm4(EncryptUtils.encryptBySm4(TEXT, PASSWORD), PASSWORD));
        assertEquals(TEXT, EncryptUtils.decryptBySm4(EncryptUtils.encryptBySm4Hex(TEXT, PASSWORD), PASSWORD));
    }

    @Test
    void wcspCycleAndMalformedCiphertextInvalidatesPlatform() {
        WcspEncryptContext context = new WcspEncryptContext();
        context.setSecret("secret");
        context.setKeyId("key-1");
        context.setVersion("VI*D#S20250721");
        context.setPoolMaxTotal(2);
        context.setPoolMaxIdle(2);
        context.setPoolMaxWaitMillis(1000);
        WcspCryptoServicePlatformPool pool = new WcspCryptoServicePlatformPool(context);
        EncryptUtils.wcspInitialize(pool);
        assertEquals("VI*D#S20250721", EncryptUtils.getWcspVersion());

        String base64 = EncryptUtils.encryptByWcspLightDataService(TEXT);
        // Encrypting the same text twice must give different ciphertexts, so wcsp encryption is
        // expected to be non-deterministic.
        assertNotEquals(base64, EncryptUtils.encryptByWcspLightDataService(TEXT));
        assertEquals(TEXT, EncryptUtils.decryptByWcspLightDataService(base64));
        assertEquals(TEXT, EncryptUtils.decryptByWcspLightDataServiceHex(EncryptUtils.encryptByWcspLightDataServiceHex(TEXT)));
        // The common methods take the encoding step as a function; URL-safe Base64 here shows that
        // any encoder works, provided the matching decoder is passed back.
        String url = EncryptUtils.executeEncryptionByWcspLightDataServiceCommon(TEXT, Base64.getUrlEncoder()::encodeToString);
        assertEquals(TEXT, EncryptUtils.executeDecryptionByWcspLightDataServiceCommon(url, Base64.getUrlDecoder()::decode));
        assertEquals(0, pool.getDestroyedCount());

        // Swapping between A and B guarantees that the character at index 20 really changes.
        String damaged = base64.substring(0, 20) + (base64.charAt(20) == 'A' ? 'B' : 'A') + base64.substring(21);
        assertThrows(RuntimeException.class, () -> EncryptUtils.decryptByWcspLightDataService(damaged));
        // The failed decryption must return its platform through the invalidating path: one
        // platform is destroyed and none stays borrowed.
        assertEquals(1, pool.getDestroyedCount());
        assertEquals(0, pool.getNumActive());

        EncryptUtils.wcspClose();
        assertTrue(pool.isClosed());
    }

    @Test
    void wcspServiceCreationFailureGivesPlatformBack() {
        // No key id is set, so creating the wcsp data service fails after a platform has been
        // borrowed.
        WcspEncryptContext context = new WcspEncryptContext();
        context.setSecret("secret");
        context.setPoolMaxTotal(1);
        context.setPoolMaxIdle(1);
        context.setPoolMaxWaitMillis(1000);
        WcspCryptoServicePlatformPool pool = new WcspCryptoServicePlatformPool(context);
        EncryptUtils.wcspInitialize(pool);

        assertThrows(RuntimeException.class, () -> EncryptUtils.encryptByWcspLightDataService(TEXT));
        // With maxTotal 1, a platform that was not handed back on the failure would remain active
        // here.
        assertEquals(0, pool.getNumActive());
        EncryptUtils.wcspClose();
    }
}
