package com.torvotia.icam;

import java.nio.ByteBuffer;

/**
 * A message with text, a code, an optional payload and an extra string.
 */
public final class Message
{
  String text;
  int code;
  ByteBuffer payload;
  String extra;
  
  Message()
  {
    text = "";
    code = 0;
    payload = null;
    extra = "";
  }
  
  Message(String text)
  {
    // Unlike the no-argument constructor, this leaves payload and extra null.
    this.text = text;
    code = 0;
  }
}
