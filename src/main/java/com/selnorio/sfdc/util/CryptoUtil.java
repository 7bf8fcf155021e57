package com.selnorio.sfdc.util;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of short texts (credentials, connection files).
 * The AES key is the SHA-256 of the key string; the output is
 * Base64(iv || ciphertext || tag) with a random 12-byte IV.
 */
public final class CryptoUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS  = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() { }

    // ── Encrypt / decrypt ─────────────────────────────────────────────────────

    public static String encrypt(String plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    /** @throws GeneralSecurityException if the text is not valid or the key is wrong */
    public static String decrypt(String cipherText, String key) throws GeneralSecurityException {
        byte[] data;
        GCMParameterSpec spec;
        try {
            data = Base64.getDecoder().decode(cipherText.trim());
            spec = new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted value", e);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), spec);
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Recovery path for values encrypted with the key mixed with this
     * machine's fingerprint. Returns null when that does not decrypt either.
     */
    public static String decryptWithMachineKey(String cipherText, String key) {
        try {
            return decrypt(cipherText, key + ":" + machineFingerprint());
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    // ── Machine fingerprint ───────────────────────────────────────────────────

    /** Hex SHA-256 of user name, OS and host name: stable for this machine and user. */
    public static String machineFingerprint() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "Unknown-Host";
        }
        String source = System.getProperty("user.name") + "|" + System.getProperty("os.name")
                + "|" + System.getProperty("os.arch") + "|" + host;
        return HexFormat.of().formatHex(sha256(source));
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private static SecretKeySpec aesKey(String key) {
        return new SecretKeySpec(sha256(key), "AES");
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
