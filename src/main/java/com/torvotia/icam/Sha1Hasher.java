/*
 * Produces SHA-1 digests; "SHA" is the standard Java name for SHA-1. The static hash method makes
 * a new MessageDigest on each call, so calls share no digest state.
 */
package com.torvotia.icam;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes and returns a SHA-1 hash.
 */
public final class Sha1Hasher
{
  MessageDigest digest;  
  
  Sha1Hasher()
  {
    try {
      this.digest = MessageDigest.getInstance("SHA");
    }
    catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
  }
  
  public static byte[] hash(byte[] data)
  {
    byte[] shahash = new byte[20];
    try
    {
      final MessageDigest digest = MessageDigest.getInstance("SHA");
      digest.update(data);
      shahash = digest.digest();
    }
    catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
    return shahash;
  }
}
