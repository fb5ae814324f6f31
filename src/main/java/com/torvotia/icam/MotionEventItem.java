package com.torvotia.icam;

import java.nio.ByteBuffer;

/**
 * Used as a model object for objects in ListAdapter lists.
 */
public final class MotionEventItem
{
  public String name;
  public ByteBuffer thumbnail;
  /**
   * A count of 0 means no thumbnail is ever requested for this event.
   */
  public int imageCount = 0;
  
  @Override
  public final String toString() { return name; }
}
