/*
 * Mutable record of one camera's settings; iCamService.getCamera returns a default one, with id
 * -1, when no camera matches.
 */
package com.torvotia.icam;

public final class CameraEntry 
{
  public boolean selected = false;
  public int id = -1;
  public boolean sendNotifications = false;
  public int sensitivityMin = 0;
  public int sensitivityMax = 0;
  public int sensitivity = 0;
  public boolean recordMotionEvents = false;

  CameraEntry() {}
}
