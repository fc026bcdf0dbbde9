// Stand-in for Mirth Connect, the host.
package com.mirth.commons.encryption;

import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.*;
import javax.crypto.spec.*;

public class Encryptor {
  private final Path keyFile;

  public Encryptor(Path keyFile) { this.keyFile = keyFile; }

  /**
   * A missing key file gets a new AES-256 key written to it, whereas the real server keeps its key
   * in a keystore.
   */
  private Cipher cipher(int mode, byte[] iv) throws Exception {
    synchronized (Encryptor.class) {
      if (!Files.exists(keyFile)) {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        Files.createDirectories(keyFile.getParent());
        Files.write(keyFile, generator.generateKey().getEncoded());
      }
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(Files.readAllBytes(keyFile), "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }

  public String encrypt(String text) throws Exception {
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes("UTF-8"));
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
  }

  public String decrypt(String text) throws Exception {
    byte[] in = Base64.getDecoder().decode(text);
    return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12), "UTF-8");
  }
}
