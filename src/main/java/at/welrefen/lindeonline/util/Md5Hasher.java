/*
 * Hashes strings with MD5 into lowercase hex. The MessageDigest is kept per instance, so one
 * instance serves one thread at a time.
 */
package at.welrefen.lindeonline.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher {
  public final MessageDigest digest;

  public static String toHex(byte[] bytes) {
    var s = new StringBuilder();
    for (byte b : bytes) {
      // %02x treats a byte as unsigned, so -1 gives ff and 10 gives 0a.
      s.append(String.format("%02x", b));
    }
    return s.toString();
  }

  public Md5Hasher() {
    try {
      this.digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException("Kein MD5-Algorithmus vorhanden.", ex);
    }
  }

  public final String md5(String s) {
    return toHex(digest.digest(s.getBytes()));
  }
}
