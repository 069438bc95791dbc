package com.rentevio.ajaxtoaster.serviceImpl.FlatFileAuthentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hashes the passwords kept in the password file.
 */
public class PasswordHasher
{
  /**
   * Returns the lower-case hex SHA-256 of the password's UTF-8 bytes, as
   * <code>printf %s secret | sha256sum</code> prints it.
   */
  public static String encode(String password) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
    StringBuffer hex = new StringBuffer();
    for (int idx = 0; idx < digest.length; idx++) {
      hex.append(String.format("%02x", digest[idx] & 0xff));
    }
    return hex.toString();
  }
}
