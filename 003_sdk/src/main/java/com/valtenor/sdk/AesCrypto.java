/*
 * Encrypts and decrypts strings with AES under one fixed key built into the class, and carries the
 * ciphertext as Base64 text. Each call builds its own Cipher, so the two static methods share no
 * state. Text from encrypt is what decrypt takes back. Both return null for blank input, and both
 * log and return null on a block-size or padding error at the final step.
 */
package com.valtenor.sdk;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AesCrypto {
    /**
     * Encrypt string with common aes key
     *
     * @param source string to be encrypted
     * @return encrypted string
     */
    public static String encrypt(String source) {
        // Blank input yields null, not the encryption of an empty string.
        if (Strings.isBlank(source)) {
            return null;
        }
        Cipher cipher = null;
        try {
            // The bare "AES" transformation leaves mode and padding to the provider default, so
            // both methods must request the same string for their output to round-trip.
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        } catch (NoSuchPaddingException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        }
        try {
            // The key bytes come from the platform default charset. AES accepts only 16, 24 or 32
            // key bytes, and any other length makes init throw InvalidKeyException.
            String key = "AES_KEY_16_BYTES"; // secret key, 16 bytes long
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        } catch (InvalidKeyException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        }

        try {
            // Plaintext is encoded with the platform default charset, and decrypt rebuilds the
            // string with that same default.
            byte[] encryptedByte = cipher.doFinal(source.getBytes());
            // Base64.DEFAULT wraps the output in newline-separated lines, and decrypt decodes with
            // the same flag so the round trip holds.
            String result = Base64.encodeToString(encryptedByte, Base64.DEFAULT);
            return result;
        } catch (IllegalBlockSizeException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        } catch (BadPaddingException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        }
        return null;
    }

    /**
     * Decrypt string with common aes key
     *
     * @param source string to be decrypted
     * @return decrypted string
     */
    public static String decrypt(String source) {
        if (Strings.isBlank(source)) {
            return null;
        }
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        } catch (NoSuchPaddingException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        }
        try {
            String key = "AES_KEY_16_BYTES"; // secret key, 16 bytes long
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        } catch (InvalidKeyException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        }

        try {
            // Malformed Base64 raises IllegalArgumentException, which reaches the caller instead
            // of producing null.
            byte[] encryptedByte = Base64.decode(source, Base64.DEFAULT);
            byte[] bytesOriginal = cipher.doFinal(encryptedByte);
            String result = new String(bytesOriginal);
            return result;
        } catch (IllegalBlockSizeException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        } catch (BadPaddingException e) {
            BCLog.Log.e("SecurityUtils", e.toString());
        }
        // Reached only after a logged block-size or padding error, for example a wrong key or
        // truncated ciphertext.
        return null;
    }

}
