// Stand-in for the natives of the product's library valtenor_sdk (absent here) that SecurityUtils
// declares: a Robolectric shadow (robolectric.properties: instrumentedPackages=com.valtenor.sdk,
// shadows=...) whose methods hand their input back plainly, unchanged. It decodes nothing: values
// the real library encrypted cannot be read with it, and what it "encrypts" stays plain text.
package com.valtenor.stubs;

import com.valtenor.sdk.SecurityUtils;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SecurityUtils.class)
public class ShadowSecurityUtils {

    @Implementation
    protected static byte[] nativeEncrypt(byte[] input) { return input; }

    @Implementation
    protected static byte[] nativeDecrypt(byte[] input) { return input; }

    /** The settings values, packed in the order given (big-endian). */
    @Implementation
    protected static Object nativeCompositor(byte seed, int diffusion, byte factor, byte multiplier, int encryption, int transmission, int generation, int startersSize) {
        return ByteBuffer.allocate(23).put(seed).putInt(diffusion).put(factor).put(multiplier)
                .putInt(encryption).putInt(transmission).putInt(generation).putInt(startersSize).array();
    }

    @Implementation
    protected static byte[] nativeTransform(byte[] starters, byte[] iv, byte[] plainText) { return plainText; }

    @Implementation
    protected static Object nativeConverter(Object str, Object utf8) { return str; }
}
