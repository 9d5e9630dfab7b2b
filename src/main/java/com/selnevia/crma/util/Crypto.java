/*
 * Password-based AES encryption of strings. encrypt derives a 256-bit key from the password with
 * PBKDF2 (HMAC-SHA1, 1000 iterations) and a fresh random 32-byte salt. It then encrypts the UTF-8
 * bytes in CBC mode with a random IV and returns Base64 salt, IV and ciphertext joined by ']'.
 * decrypt splits that string, derives the key again from the same password and salt, and reverses
 * the steps. Checked crypto and encoding exceptions are rethrown as RuntimeException.
 */
package com.selnevia.crma.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

  private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
  private static final String PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
  private static final String DELIMITER = "]";

  private static final int PKCS5_SALT_LENGTH = 32;
  private static final int KEY_LENGTH = 256;
  private static final int ITERATION_COUNT = 1000;

  private static final SecureRandom random = new SecureRandom();

  /**
   * Each call uses a new salt and IV, so encrypting the same text twice gives different output.
   */
  public static String encrypt(String password, String plainText) {
    byte[] salt = generateSalt();
    SecretKey key = deriveKey(password, salt);

    try {
      Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
      // The IV length comes from the cipher's block size, 16 bytes for AES.
      byte[] iv = generateIv(cipher.getBlockSize());
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));

      if (salt != null) {
        return String.format("%s%s%s%s%s", toBase64(salt), DELIMITER, toBase64(iv), DELIMITER,
            toBase64(cipherText));
      }
      return String.format("%s%s%s", toBase64(iv), DELIMITER, toBase64(cipherText));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String decrypt(String password, String cipherText) {
    // Base64 output never contains ']', so the three fields split cleanly; any input without
    // exactly three fields is rejected before key derivation.
    String[] fields = cipherText.split(DELIMITER);
    if (fields.length != 3) {
      throw new IllegalArgumentException("Invalid encypted text format");
    }
    byte[] salt = fromBase64(fields[0]);
    byte[] iv = fromBase64(fields[1]);
    byte[] cipherBytes = fromBase64(fields[2]);

    // A wrong password yields a different key, which with PKCS5 padding usually fails in doFinal
    // and surfaces as a RuntimeException.
    SecretKey key = deriveKey(password, salt);
    try {
      Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] plainBytes = cipher.doFinal(cipherBytes);
      return new String(plainBytes, "UTF-8");
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private static byte[] generateSalt() {
    byte[] b = new byte[PKCS5_SALT_LENGTH];
    random.nextBytes(b);
    return b;
  }

  private static byte[] generateIv(int length) {
    byte[] b = new byte[length];
    random.nextBytes(b);
    return b;
  }

  private static SecretKey deriveKey(String password, byte[] salt) {
    try {
      // KEY_LENGTH is in bits, so the derived key is 32 bytes.
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
      SecretKeyFactory f = SecretKeyFactory.getInstance(PBKDF2_DERIVATION_ALGORITHM);
      byte[] key = f.generateSecret(spec).getEncoded();
      return  new SecretKeySpec(key, "AES");
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  private static String toBase64(byte[] bytes) {
    // NO_WRAP keeps each Base64 field on one line, so the joined string has no line breaks;
    // fromBase64 decodes with the same flag.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private static byte[] fromBase64(String base64) {
    return Base64.decode(base64, Base64.NO_WRAP);
  }
}
