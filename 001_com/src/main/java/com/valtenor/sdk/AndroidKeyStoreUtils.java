/*
 * Keeps strings encrypted under a named AES-GCM key held in AndroidKeyStore. encryptString and
 * decryptString both get the key through getOrCreateKey, which reuses the key stored under the
 * alias or generates a new one. The encrypted form is Base64 of the IV followed by the ciphertext
 * and tag, and decryptString takes the first 12 bytes as the IV. A value therefore decrypts only
 * under the alias it was encrypted with. Any exception is logged and gives null.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts strings with an AES key that the platform's AndroidKeyStore keeps under an alias; the
 * key is made on first use. The result is Base64 of IV + ciphertext. Where the platform has no
 * AndroidKeyStore provider, or the value cannot be read, the error is logged and null is returned.
 */
public class AndroidKeyStoreUtils {
    public static final String TAG = "AndroidKeyStoreUtils";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public static String encryptString(Context context, String alias, String string) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the keystore generates a fresh random one for each call, read
            // back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(alias));
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(string.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte string gives 12 IV bytes + 5 ciphertext bytes + 16 tag bytes = 33
            // bytes, which is 44 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            BCLog.Log.e(TAG, "encryptString: %s", e.toString());
            return null;
        }
    }

    public static String decryptString(Context context, String alias, String string) {
        try {
            byte[] in = Base64.decode(string, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The 128-bit tag length matches the one used when encrypting; input shorter than 12
            // bytes, or a failed tag check, throws and yields null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(alias), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            BCLog.Log.e(TAG, "decryptString: %s", e.toString());
            return null;
        }
    }

    private static SecretKey getOrCreateKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        // An AndroidKeyStore must be loaded, with no stream, before it can be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
