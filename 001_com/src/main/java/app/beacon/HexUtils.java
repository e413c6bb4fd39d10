/*
 * Converts between byte arrays and uppercase hex text: the encoder writes two characters per byte
 * followed by a chosen number of spaces, optionally in reverse byte order, and the decoder reads
 * hex pairs while skipping spaces between them.
 */
package app.beacon;

public class HexUtils {

  public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

  public static String toHexString(byte[] bytes, boolean littleEndian) {
    return toHexStringWithSpacing(bytes, littleEndian, 0);
  }

  public static String toHexStringWithSpacing(byte[] bytes, boolean littleEndian, int spacing) {
    if (bytes == null) {
      return null;
    }

    if (spacing < 0) {
      spacing = 0;
    }
    int bytesLength = bytes.length;
    // Each byte takes spacing + 2 characters, including spaces after the last byte; e.g. {0x1A,
    // 0x2B} with spacing 1 gives "1A 2B ".
    char[] chars = new char[bytes.length * (spacing + 2)];
    if (!littleEndian) {
      for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
        int byteValue = bytes[byteIndex] & 0xFF;
        int charIndex = byteIndex * (spacing + 2);
        chars[charIndex] = HEX_CHARS[byteValue >>> 4];
        chars[charIndex + 1] = HEX_CHARS[byteValue & 0x0F];


        for (int spaceIndex = 0; spaceIndex < spacing; spaceIndex++) {
          int spaceCharIndex = charIndex + 2 + spaceIndex;
          chars[spaceCharIndex] = ' ';
        }
      }
    } else {
      // E.g. {0x1A, 0x2B} with spacing 0 gives "2B1A".
      for (int byteIndex = bytesLength - 1; byteIndex >= 0; byteIndex--) {
        int byteValue = bytes[byteIndex] & 0xFF;
        // The last byte is written first, each using the same spaced layout as above.
        int charIndex = (bytesLength - 1 - byteIndex) * (spacing + 2);
        chars[charIndex] = HEX_CHARS[byteValue >>> 4];
        chars[charIndex + 1] = HEX_CHARS[byteValue & 0x0F];


        for (int spaceIndex = 0; spaceIndex < spacing; spaceIndex++) {
          int spaceCharIndex = charIndex + 2 + spaceIndex;
          chars[spaceCharIndex] = ' ';
        }
      }
    }
    return new String(chars);
  }

  public static String toSpacedHexString(byte[] bytes) {
    return toHexStringWithSpacing(bytes, false, 1);
  }

  public static byte[] fromHexString(String s) {
    int len = s.length();
    // Sized for input with no spaces, then trimmed to the pairs actually read; e.g. "1A 2B 3C" has
    // length 8, allocates 4 and keeps 3.
    byte[] data = new byte[len / 2];
    int idx = 0;
    for (int i = 0; i < len; i++) {
      if (s.charAt(i) != ' ') {
        // A non-space character starts a pair with the character after it, and the extra i++ skips
        // that second character.
        byte value = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        data[idx] = value;
        i++;
        idx++;
      }
    }
    if (idx != data.length) {
      byte[] trimmedData = new byte[idx];
      System.arraycopy(data, 0, trimmedData, 0, idx);
      data = trimmedData;
    }
    return data;
  }
}
