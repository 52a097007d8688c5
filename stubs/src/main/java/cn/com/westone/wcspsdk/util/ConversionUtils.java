/*
 * Stand-in for the vendor SDK of the wcsp cloud cipher machine, which cannot be had here.
 * The conversions hand on to the JDK.
 */
package cn.com.westone.wcspsdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

/**
 * 数据转换工具（替身）。<br>
 */
public class ConversionUtils {

    public static class Data {
        public static byte[] fromUTF8String(String data) {
            return data.getBytes(StandardCharsets.UTF_8);
        }

        public static String toUTF8String(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }

        public static String toBase64String(byte[] data) {
            return Base64.getEncoder().encodeToString(data);
        }

        public static byte[] fromBase64String(String data) {
            return Base64.getDecoder().decode(data);
        }

        public static String toHexString(byte[] data) {
            return HexFormat.of().formatHex(data);
        }

        public static byte[] fromHexString(String data) {
            return HexFormat.of().parseHex(data);
        }
    }
}
