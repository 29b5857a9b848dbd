/**
 * Builds a signed request URL and holds a separate pseudo-random generator. The URL is baseUrl,
 * then "=", a 32-digit hex session string (sessionId, clientId, buildId), the language, and a
 * signature part. The signature part is a two-digit checksum followed by value XORed with a key.
 * deriveKey computes that key from the session string and from the GID parameter inside baseUrl.
 * baseUrl must therefore be set before buildSignedUrl is called. nextRandom is independent: a
 * 48-bit linear congruential generator seeded from the clock.
 */
public final class RequestSigner
{
 public static String baseUrl = null;

 public static long sessionId = 0L;
 public static int clientId = 0;
 public static int buildId = 0;

 private static long randomState = System.currentTimeMillis();

 public static String buildSignedUrl(int value, String language)
 {
  // 32 slots are filled exactly by 16 + 8 + 8 digits, so the session string has a fixed length.
  char[] chars = new char[32];
  int offset = 0;
  offset = writeHex(chars, offset, 16, sessionId);
  offset = writeHex(chars, offset, 8, clientId);
  writeHex(chars, offset, 8, buildId);
  String sessionString = new String(chars);
  int key = deriveKey(sessionString);
  int signed = value ^ key;
  // Chosen so the four bytes of signed plus checksum sum to 0 mod 256; for 0x01020304 the bytes
  // sum to 10, giving 246 (f6).
  int checksum = (256 - (((signed & 0xFF) + ((signed >> 8) & 0xFF) + ((signed >> 16) & 0xFF) + (signed >>> 24)) &
    0xFF)) & 0xFF;
  StringBuffer hexBuf = new StringBuffer();
  String hex = Integer.toHexString(checksum);
  // The checksum is padded to two digits, while signed is written unpadded.
  if (hex.length() != 2)
  {
   hexBuf.append('0');
  }

  hexBuf.append(hex);
  hex = Integer.toHexString(signed);
  hexBuf.append(hex);
  String signPart = hexBuf.toString();
  StringBuffer urlBuf = new StringBuffer();
  urlBuf.append(baseUrl);
  urlBuf.append("=");
  urlBuf.append(sessionString);
  urlBuf.append("&l=");
  urlBuf.append(language);
  urlBuf.append("&s=");
  urlBuf.append(signPart);
  return urlBuf.toString();
 }

 private static int deriveKey(String key)
 {
  // fold up to 16 hex digits of the key into the seed
  long bits = 0L;
  for (int n = 0; n < key.length() && n < 16; ++n)
  {
   // Each digit is ORed in and then shifted 4 bits, so the low nibble is always zero. After 16
   // digits, the (int) cast below keeps only the last seven digits.
   bits = (bits | 0xF & "0123456789abcdef".indexOf(key.charAt(n))) << 4;
  }

  int seed = (int)bits + 19760418;
  // A zero seed is replaced with the same constant that was added, which keeps the key from
  // starting at zero.
  if (seed == 0)
  {
   seed = 19760418;
  }

  int state = seed;
  // Both values derive from the seed with wrapping int arithmetic, so they act as a fixed
  // multiplier and increment for the loop below.
  int multiplier = state * state * 3 + state;
  state = state * (state * 7 + 1);
  int gid = 0;
  // GID is the digits after "GID=" up to the next "&" or the end. A non-numeric value makes
  // parseInt throw. With no GID the loop does not run and the seed is the key.
  int idx = baseUrl.indexOf("GID=");
  if (idx < 0)
  {
   gid = 0;
  } else
  {
   idx += 4;
   int end = baseUrl.indexOf("&", idx);
   if (end < 0)
   {
    end = baseUrl.length();
   }

   gid = Integer.parseInt(baseUrl.substring(idx, end));
  }

  for (int i = 0; i < gid; ++i)
  {
   // The shift applies to the whole sum, as (seed * multiplier + state) >> 4, with an arithmetic
   // shift.
   seed = seed * multiplier + state >> 4;
  }

  return seed;
 }

 private static int writeHex(char[] out, int offset, int digits, long value)
 {
  // Digits are written most significant first from the low digits*4 bits; ints are sign-extended,
  // but only their low 8 nibbles are written.
  for (int shift = digits - 1; shift >= 0; --shift)
  {
   out[offset++] = "0123456789abcdef".charAt((int)(value >>> (shift * 4)) & 0xF);
  }

  return offset;
 }

 public static int nextRandom(int ignored)
 {
  // These are the multiplier and increment of java.util.Random; the masked state stays 48 bits,
  // and the top 32 bits are returned.
  randomState = randomState * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
  return (int)(randomState >>> 16);
 }
}
