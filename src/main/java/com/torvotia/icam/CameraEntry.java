package com.torvotia.icam;

public final class CameraEntry 
{
  public boolean selected = false;
  /**
   * -1 is the id of the blank entry that getCamera returns for an unknown id.
   */
  public int id = -1;
  public boolean online = false;
  public int port = 0;
  public int width = 0;
  public int height = 0;
  public boolean changed = false;

  CameraEntry() {}
}
