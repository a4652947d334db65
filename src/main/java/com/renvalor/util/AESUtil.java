package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class AESUtil {

    /**
     * Decrypts a Base64 text encrypted with AES/ECB/PKCS5Padding, whose 256 bit key is the SHA-256 of the key string.
     */
    public static String decrypt(String cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // SHA-256 always yields 32 bytes, so every key string gives an AES-256 key of the right
        // length.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.sha256(key), "AES"));
        // The MIME decoder skips line breaks and other non-alphabet characters, so wrapped input
        // still decodes.
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(cipherText));
        // A wrong key usually fails in doFinal with BadPaddingException before any text is
        // returned.
        return new String(plain, StandardCharsets.UTF_8);
    }
}
