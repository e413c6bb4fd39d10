/*
 * Wraps native byte-level encryption and decryption as Base64 text, and offers hex and Base64
 * renderings of SHA-256 and SHA-1 digests. encrypt feeds the text's bytes to nativeEncrypt and
 * Base64-encodes the result, and decrypt runs the reverse path. parseDateAndLong builds on decrypt
 * to unpack a date and a number from one encrypted string. Null or blank input, or a null native
 * result, gives null rather than an exception.
 */
package com.valtenor.sdk;

import app.beacon.BleUtils;
import app.beacon.GsonDates;

import android.util.Base64;
import android.util.Pair;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;

@SuppressWarnings({"unused", "CanBeFinal"})
public class SecurityUtils{
    public static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    public native static byte[] nativeEncrypt(byte[] input);
    public native static byte[] nativeDecrypt(byte[] input);
    public native static Object nativeCompositor(byte seed, int diffusion, byte factor, byte multiplier, int encryption, int transmission, int generation, int startersSize);
    public native static byte[] nativeTransform(byte[] starters, byte[] iv, byte[] plainText);
    public native static Object nativeConverter(Object str, Object utf8);


    // Text bytes come from the platform default charset, not UTF8_CHARSET, and decrypt rebuilds
    // the String the same way, so both sides must share that default.
    public static String encrypt(String plainText){
        if(BleUtils.isNullOrBlank(plainText)) return null;
        byte[] data = nativeEncrypt(plainText.getBytes());
        if(data == null) return null;
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText){
        if(BleUtils.isNullOrBlank(cipherText)) return null;
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
        // here.
        byte[] data = nativeDecrypt(Base64.decode(cipherText, Base64.NO_WRAP));
        return (data == null) ? null:new String(data);
    }


    public static String toHex(byte[] buffer){
        if(buffer == null || buffer.length <= 0) return null;
        StringBuilder hex = new StringBuilder();
        byte value;
        for(int i = 0; i < buffer.length; ++i){
            value = buffer[i];
            // Masking before shifting keeps negative bytes from sign-extending: 0xAB (-85) & 0xF0
            // is 0xA0, and shifted right by 4 gives 10 ('A'); 0xAB & 0x0F gives 11 ('B').
            hex.append(HEX_DIGITS[(value & 0xF0) >> 4]);
            hex.append(HEX_DIGITS[value & 0x0F]);
        }
        return (hex.length() > 0) ? hex.toString() : null;
    }

    public static String sha256Hex(String data){
        if(data == null) return null;
        try{
            byte[] bytes = data.getBytes(UTF8_CHARSET);
            // A SHA-256 digest is 32 bytes, so the result is 64 uppercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            return toHex(hash);
        }catch(Exception x){
            return null;
        }
    }

    public static String sha1Base64(byte[] data){
        if(data == null) return null;
        try{
            // A SHA-1 digest is 20 bytes, which Base64 encodes to 28 characters including one '='
            // pad.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        }catch(Exception ignored){}
        return null;
    }

    // Decrypts a value of three "@@!"-separated parts; the second is a date, the third a number.
    public static Pair<Date, Long> parseDateAndLong(String encodedText){
        if(BleUtils.isNullOrBlank(encodedText)) return null;
        encodedText = decrypt(encodedText);
        if(BleUtils.isNullOrBlank(encodedText)) return null;
        String[] toks = encodedText.split("@@!");
        // split drops trailing empty strings, so "x@@!2020-01-01@@!" yields two tokens and returns
        // null.
        if(toks == null || toks.length != 3) return null;
        // The full UTC timestamp form is tried first, with a date-only fallback; the first token
        // is never read.
        Date date = GsonDates.parseDate("yyyy-MM-dd'T'HH:mm:ss'Z'", toks[1]);
        if(date == null) date = GsonDates.parseDate("yyyy-MM-dd", toks[1]);
        if(date == null) return null;
        long value = 0;
        // An unparsable number leaves value at 0 and still returns the pair.
        try{value = Long.parseLong(toks[2]);}catch(Exception ignored){ignored.printStackTrace();}
        return new Pair<>(date, value);
    }
}
