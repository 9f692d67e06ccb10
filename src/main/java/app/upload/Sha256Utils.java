/*
 * Computes a file's SHA-256 as a lowercase hex string and compares it with expected values.
 * sha256Hex streams the file through MessageDigest in 8 KB chunks and maps each byte to two
 * characters from HEX_DIGITS. matchesSha256 builds on it, and abbreviateForLog shortens a hash for
 * logs.
 */
package app.upload;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * SHA-256 工具类，输出均为小写 16 进制字符串，可直接比对。
 */

public final class Sha256Utils {

    /**
     * Index i gives the hex character for a nibble value i from 0 to 15.
     */
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 流式计算指定文件的 SHA-256，返回小写 64 字符 16 进制字符串；任何异常均返回 null。
     */
    public static String sha256Hex(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }

        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop; a non-empty buffer never gets 0
            // back from a file stream.
            while ((read = in.read(buf)) > 0) {
                digest.update(buf, 0, read);
            }
            byte[] hash = digest.digest();
            // 32 digest bytes give 64 characters.
            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                // Masking turns the signed byte into 0 to 255; e.g. byte -1 becomes 255, giving
                // 'f' then 'f', and 0x3A gives '3' then 'a'.
                int v = hash[i] & 0xFF;
                hex[i * 2] = HEX_DIGITS[v >>> 4];
                hex[i * 2 + 1] = HEX_DIGITS[v & 0xF];
            }
            return new String(hex);
        } catch (Throwable t) {     // 任何异常都直接返回 null
            Log.e("Sha256Utils", "sha256 failed: " + t.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * 比对文件实际 SHA-256 是否与期望值一致（大小写无关、首尾空白忽略）。
     */
    public static boolean matchesSha256(String expectedSha256, File file) {
        // A null or blank expected value gives false without reading the file.
        if (expectedSha256 == null || expectedSha256.trim().isEmpty()) {
            return false;
        }
        final String actual = Sha256Utils.sha256Hex(file);
        return actual != null && actual.equalsIgnoreCase(expectedSha256.trim());
    }

    /**
     * 仅用于日志输出：SHA 前缀 12 位（"a1b2c3d4e5f6…"）。
     * <p>
     * 自动 lowercase，避免混杂。null 视为 "null"，长度不足 12 直接返回整串。
     */
    public static String abbreviateForLog(String sha) {
        if (sha == null) return "null";
        String s = sha.toLowerCase(Locale.ROOT);
        return s.length() > 12 ? s.substring(0, 12) + "…" : s;
    }
}
