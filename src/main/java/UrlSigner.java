/**
 * Builds a request URL holding a 32-digit hex id, made from the session id, request counter and
 * client id, along with a signature for an integer value. The signature is the value XORed with a
 * checksum mixed from the id and the GID number in baseUrl, with a check byte in front; baseUrl
 * must be set first. nextRandom is a separate 48-bit generator.
 */
public final class UrlSigner {
  public static String baseUrl = null;
  public static long sessionId = 0L;
  public static int requestCounter = 0;
  public static int clientId = 0;
  private static long randomState = System.currentTimeMillis();

  public static String buildSignedUrl(int value, String level) {
    char[] idChars = new char[32];
    writeHex(idChars, 0, 16, sessionId);
    writeHex(idChars, 16, 8, requestCounter);
    writeHex(idChars, 24, 8, clientId);
    String id = new String(idChars);
    int checksum = computeChecksum(id);
    int signed = value ^ checksum;
    // check byte that brings the byte sum of the signed value to zero modulo 256
    int check = 256 - ((signed & 255) + (signed >> 8 & 255) + (signed >> 16 & 255) + (signed >>> 24) & 255) & 255;
    StringBuffer buffer = new StringBuffer();
    // A signed value of 0x01020304 has byte sum 10, so the check is 246 and the signature starts
    // with f6; checks below 16 get a leading 0.
    String checkHex = Integer.toHexString(check);
    if(checkHex.length() != 2) {
      buffer.append('0');
    }

    buffer.append(checkHex);
    buffer.append(Integer.toHexString(signed));
    String signature = buffer.toString();
    StringBuffer url = new StringBuffer();
    url.append(baseUrl);
    url.append("=");
    url.append(id);
    url.append("&l=");
    url.append(level);
    url.append("&s=");
    url.append(signature);
    return url.toString();
  }

  private static int computeChecksum(String hex) {
    long bits = 0L;

    for(int i = 0; i < hex.length() && i < 16; ++i) {
      // Each digit is ORed in before the shift, so the first digit is shifted out, and the int
      // cast keeps digits 9 to 15 followed by a zero nibble.
      bits = (bits | 15 & "0123456789abcdef".indexOf(hex.charAt(i))) << 4;
    }

    int seed = (int)bits + 19760418;
    if(0 == seed) {
      seed = 19760418;
    }

    int multiplier = seed * seed * 3 + seed;
    int increment = seed * seed * 7 + seed;
    String url = baseUrl;
    int rounds;
    // the number of mixing rounds comes from the GID parameter of the base URL
    int start = url.indexOf("GID=");
    if(start < 0) {
      rounds = 0;
    } else {
      start += 4;
      int end = url.indexOf("&", start);
      if(end < 0) {
        end = url.length();
      }

      rounds = Integer.parseInt(url.substring(start, end));
    }

    for(int i = 0; i < rounds; ++i) {
      seed = seed * multiplier + increment >> 4;
    }

    return seed;
  }

  private static void writeHex(char[] out, int offset, int digits, long value) {
    while(true) {
      --digits;
      if(digits < 0) {
        return;
      }

      out[offset++] = "0123456789abcdef".charAt((int)(value >>> digits * 4) & 15);
    }
  }

  public static int nextRandom(int ignored) {
    // Uses the multiplier, addend and 48-bit mask of java.util.Random but is seeded with the raw
    // clock; it returns the top 32 of the 48 bits.
    randomState = randomState * 25214903917L + 11L & 281474976710655L;
    return (int)(randomState >>> 16);
  }
}
