package com.torvotia.icam;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Bound service that holds the camera list, thumbnails and keys shared by the activities, and
 * starts the service loop and audio player threads. Static fields pass requests between threads
 * under the class lock; instance fields use the instance lock.
 */
public class iCamService extends Service
{
  // This boolean is true if there is an instance of this service
  // running in the context of this app.
  public static boolean running = false;

  // These static variables are only accessed under the class lock.
  private static boolean refreshRequested = false;
  private static boolean started = false;
  /**
   * The empty string means no name is pending, and consumePendingName resets it to that after
   * reading.
   */
  private static String pendingName = "";
  private static Message pendingMessage = null;
  
  /**
   * -1 means no event is selected. The MotionEventsAdapter constructor resets both, and
   * MotionEventsServiceConnection reads them on rebind.
   */
  public static MotionEventItem selectedEvent = null;
  public static int selectedIndex = -1;
  
  private static boolean deleteAllRequested = false;
  
  // Synchronized vectors are managed by synchronized static methods.
  private static Vector deletedEvents = new Vector();
  private static Vector deletedImages = new Vector();

  public static void deleteEvent(MotionEventItem item)
  {
    synchronized(iCamService.class) { deletedEvents.add(item); }
  }
  
  public static void setPendingMessage(Message  msg)
  {
    synchronized(iCamService.class) { pendingMessage = msg; }
  }
  
  public static void setPendingName(String name)
  {
    synchronized(iCamService.class) { pendingName = name; }
  }
  
  public static void deleteImage(Message msg)
  {
    synchronized (iCamService.class) { deletedImages.add(msg); }
  }
  
  /*****************************
   * STATE SYNCHRONIZATION METHODS
   */
  
  private static int state = -1;

  public static void setState(int _state)
  {
    synchronized(iCamService.class) { state = _state; }
  }

  public static int getState()
  {
    synchronized(iCamService.class) { return state; }
  }

  public static void requestRefresh()
  {
    synchronized(iCamService.class) { refreshRequested = true; }
  }
  
  /**
   * Reading and clearing under one lock means a request set in between is never lost, and each
   * request is seen by exactly one caller.
   */
  public static boolean consumeRefresh()
  {
    synchronized(iCamService.class)
    {
      boolean val = refreshRequested;
      refreshRequested = false;
      return val;
    }
  }
  
  public static String consumePendingName()
  {
    synchronized(iCamService.class)
    {
      String name = pendingName;
      pendingName = "";
      return name;
    }
  }
  
  public static Message consumePendingMessage()
  {
    synchronized(iCamService.class)
    {
      Message message = pendingMessage;
      pendingMessage = null;
      return message;
    }
  }
  
  public static void requestDeleteAll()
  {
    synchronized(iCamService.class) { deleteAllRequested = true; }
  }
  
  public static boolean consumeDeleteAll()
  {
    synchronized(iCamService.class)
    {
      boolean val = deleteAllRequested;
      deleteAllRequested = false;
      return val;
    }
  }
  
  /*********************************
   * VECTOR CONSUMER METHODS
   */
  
  public static Vector drainDeletedEvents()
  {
    synchronized(iCamService.class)
    {
      // Copying and clearing under the class lock gives the caller a snapshot that later
      // deleteEvent calls cannot change, and no item is returned twice.
      Vector events = new Vector(deletedEvents);
      deletedEvents.clear();
      return events;
    }
  }
  public static Vector drainDeletedImages()
  {
    synchronized(iCamService.class)
    {
      Vector messages = new Vector(deletedImages);
      deletedImages.clear();
      return messages;
    }
  }
  
  /*********************************
   * Data members
   */

  private ServiceLoop serviceLoop;
  private AudioPlayer audioPlayer;
  /**
   * These are SHA-1 digests set by computeKeys. They stay null until then, or if SHA is
   * unavailable.
   */
  private byte[] keyA, keyB;
  
  private PowerManager.WakeLock wakeLock;
  /**
   * There is one slot per camera id, so onThumbnailReady and getThumbnail accept ids 0 to 11 only;
   * any other id throws ArrayIndexOutOfBoundsException.
   */
  private byte[][] thumbnails = new byte[12][];

  /*********************************
   * Activity Stuff
   */
  
  // Activity Facade 
  private final IBinder binder = new IcamBinder(this); 
  
  // References to all instantiatable activities.
  ThumbActivity thumbActivity = null;
  ZoomActivity zoomActivity = null;
  private OptionsActivity optionsActivity = null;
  MotionEventsActivity motionEventsActivity = null;
  MotionEventActivity motionEventActivity = null;
  
  // Current view if that view is a camera, otherwise -1.
  private int currentView = -1;
  
  private Vector cameras = new Vector();  
  private Vector eventList = new Vector();
  private Vector queuedEvents = new Vector();
  private Message currentMessage = null;
  
  /**
   * keyA hashes idA followed by idB and keyB hashes the reverse order, so ids "x" and "y" give
   * SHA-1("xy") and SHA-1("yx"). The bytes use the platform default charset.
   */
  synchronized private void computeKeys()
  {
    // Compute keyA and keyB from the two ids
    String idA = AppSettings.getIdA(this);
    String idB = AppSettings.getIdB(this);
    try
    {
      final MessageDigest digest = MessageDigest.getInstance("SHA");
      
      digest.update((idA + idB).getBytes());
      keyA = digest.digest();
      
      digest.reset();
      digest.update((idB + idA).getBytes());
      keyB = digest.digest();
    }
    catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
    
    // Recomputing the keys also discards every cached thumbnail.
    thumbnails = new byte[12][];
  }

  // Types: 0 thumbs, 1 zoom, 2 options, 3 motion events, 4 motion event.
  public synchronized final void registerActivity(int type, Activity activity)
  {
    // Any other type is ignored. The activity must be the class matching its type, or the cast
    // throws ClassCastException. A later registration replaces the earlier one.
    if (type == 0) thumbActivity = ((ThumbActivity)activity);
    else if (type == 1) zoomActivity = ((ZoomActivity)activity); 
    else if (type == 2) optionsActivity = ((OptionsActivity)activity);
    else if (type == 3) motionEventsActivity = ((MotionEventsActivity)activity);
    else if (type == 4) motionEventActivity = ((MotionEventActivity)activity);
  }

  public final void onEventThumbnail(int id, MotionEventItem event)
  {
    synchronized(this)
    {
      queuedEvents.add(event);
      // The event is always queued. The UI task is posted only when the state is 3 and this camera
      // is current, which requires motionEventsActivity to be registered.
      if (getState() == 3 && getCurrentView() == id)
        motionEventsActivity.runOnUiThread(new LoadEventsRunnable(this));
    }
  }

  public final void onEventImage(int id, final Message message)
  {
    synchronized(this)
    {
      // Only the latest message is kept, so one that has not been drained yet is overwritten.
      currentMessage = message;
      if (getState() == 4 && getCurrentView() == id)
        motionEventActivity.runOnUiThread(new RefreshEventsRunnable(this));
    }
  }
  
  public final void onMediaFrames(int id, Vector frames)
  {
    synchronized(this)
    {
      // Frames for any camera other than the current one are dropped.
      if (currentView == id)
        audioPlayer.enqueue(frames);
    }
  }

  public final synchronized void onThumbnailReady(int id, byte[] data)
  {    
    // The thumbnail is cached even when nothing shows it. A view of -1 redraws the grid; a
    // matching id redraws the zoom view.
    thumbnails[id] = data;
    if (currentView == -1)
    {
      if (thumbActivity != null)
        thumbActivity.runOnUiThread(new ShowThumbRunnable(this, id));
    }
    else if (currentView == id)
    {
      if (zoomActivity != null)
        zoomActivity.runOnUiThread(new LoadFrameRunnable(this, id));
    }
  }

  /**
   * This keeps at most one entry per id. The new entry always goes to the end, so an update moves
   * the camera last.
   */
  public final synchronized void updateCamera(CameraEntry entry)
  {
    // Replace an old entry if it exists.
    for (int i = 0; i < cameras.size(); i++)
    {
      if (((CameraEntry)cameras.get(i)).id == entry.id)
      {
        cameras.remove(i);
        break;
      }
    }
    // Add the new entry.  (If no old entry was replaced, this is an add.)
    cameras.add(entry);
    if (getState() == 1 && getCurrentView() == entry.id)
      zoomActivity.runOnUiThread(new LoadSettingsRunnable(this));
  }
  
  /**
   * Checking isHeld keeps acquires from nesting. The wake lock is reference counted by default, so
   * an extra acquire would need an extra release.
   */
  public final void setWakeLockHeld(boolean hold)
  {
    if (hold)
    {
      if (!wakeLock.isHeld())
        wakeLock.acquire();
    }
    else
    {
      if (wakeLock.isHeld())
        wakeLock.release();
    }
  }
  public final byte[] getKeyA()
  { synchronized(this) { return keyA; }}
  
  public final byte[] getThumbnail(int id)
  { synchronized(this) { return thumbnails[id]; }}

  /**
   * Sets the id of the camera being viewed, or -1 when none is.
   */
  public final void setCurrentView(int view)
  {
    synchronized(this) { currentView = view; }
  }
  
  public final void setEventList(int camera, Vector list)
  {
    synchronized(this)
    {
      eventList = list;
      if (getState() == 3 && getCurrentView() == camera)
        motionEventsActivity.runOnUiThread(new ClearEventsRunnable(this));
    }
  }

  public final void onMotionChanged(boolean moving)
  {
    synchronized(this)
    {
      if (getState() == 1)
        zoomActivity.runOnUiThread(new MotionLightRunnable(this, moving));
    }
  }
  
  public final byte[] getKeyB()
  { synchronized(this) { return keyB; }}
  
  public final int getCurrentView()
  { synchronized(this) { return currentView; }}


  public final void onCameraError(int code)
  {
    if (thumbActivity != null)
      thumbActivity.runOnUiThread(new ShowErrorRunnable(this, code));
  }

  /**
   * An unknown id yields a fresh entry with id -1 rather than null.
   */
  public final synchronized CameraEntry getCamera(int id)
  {
    CameraEntry camera = new CameraEntry();
    for (int i = 0; i < cameras.size(); i++)
    {
      if (((CameraEntry)cameras.get(i)).id == id)
      {
        camera = ((CameraEntry)cameras.get(i));
        break;
      }
    }
    return camera;
  }
  
  public final void startWorkers()
  {
    // The keys are recomputed first, so getKeyA and getKeyB already reflect the current ids when
    // the reconnect is requested.
    computeKeys();
    serviceLoop.requestReconnect();
  }
  
  public final void clearCameras()
  {
    synchronized(this) { cameras.clear(); }
  }
  
  public final void onCameraCount(int count)
  {
    synchronized(this)
    {
      if (thumbActivity != null)
        thumbActivity.runOnUiThread(new ApplyGridSizeRunnable(this, count));
    }
  }
  
  /**
   * Puts marked cameras into a new vector, unmarking them at the
   * same time, and returns the vector.  The new vector
   * may be empty.
   * 
   * @return A possibly-empty vector of camera entries.
   */
  public final Vector collectMarkedCameras()
  {   
    // The returned vector holds the same entry objects, now with selected set to false.
    synchronized(this)
    {
      Vector selected = new Vector();
      for (int i = 0; i < cameras.size(); i++)
      {
        if(((CameraEntry)cameras.get(i)).selected)
        {
          selected.add(cameras.get(i));
          ((CameraEntry)cameras.get(i)).selected = false;
        }
      }
      return selected;
    }
  }

  public final Vector drainEventList()
  {
    synchronized(this)
    {
      // setEventList stores the caller's vector itself, so clearing here empties the vector that
      // caller passed in.
      Vector list = new Vector(eventList);
      eventList.clear();
      return list;
    }
  }
  
  public final Vector drainQueuedEvents()
  {
    synchronized(this)
    {
      Vector events = new Vector(queuedEvents);
      queuedEvents.clear();
      return events;
    }
  }
  
  public final Message drainMessage()
  {
    synchronized(this)
    {
      Message msg = currentMessage;
      currentMessage = null;
      return msg;
    }
  }
  
  
  /**********************************
   * Service Methods
   */
  @Override
  public IBinder onBind(Intent intent) { return binder; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

  @Override
  public void onCreate()
  {
    iCamService.running = true;

    final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // Held only through setWakeLockHeld; while held it keeps the screen at full brightness.
    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
    
    // Load current app settings
    iCamService.setPendingName(AppSettings.getName(this));
    computeKeys();  
    
    // Find the CRC of a particular entry in the app's package
    final String appPath = getPackageCodePath();
    final File file = new File(appPath);
    // crc stays 0 if the package cannot be read or no entry matches; the hash below is computed
    // either way.
    long crc = 0;
    try
    {
      final ZipFile zfile = new ZipFile(file, ZipFile.OPEN_READ);
      final ArrayList<? extends ZipEntry> entries = Collections.list(zfile.entries());
      for (int i = 0; i < entries.size(); i++)
      {
        final ZipEntry entry = entries.get(i);
        final CRC32 crc_entry = new CRC32();
        // Entries are matched by the CRC-32 of their name. If several match, the last one wins.
        crc_entry.update(entry.getName().getBytes());
        if (crc_entry.getValue() == 1912714722L)
          crc = entry.getCrc();
      }
    } catch (final ZipException e) { e.printStackTrace(); }
    catch (final IOException e) { e.printStackTrace(); }
    
    // Create SHA1 of the CRC
    ByteBuffer crcb = ByteBuffer.allocate(8);
    // putLong writes big-endian, so crc 0x1234 becomes 00 00 00 00 00 00 12 34. array() returns
    // all eight bytes regardless of flip.
    crcb.putLong(crc);
    crcb.flip();
    final byte[] shacrc = Sha1Hasher.hash(crcb.array());
    
    // Instantiate background threads and start them
    this.serviceLoop = new ServiceLoop(this, shacrc);
    serviceLoop.thread = new Thread(serviceLoop);
    // Both worker threads run below Thread.NORM_PRIORITY (5), with the service loop above the
    // audio player.
    serviceLoop.thread.setPriority(4);
    serviceLoop.thread.start();
    audioPlayer = new AudioPlayer();
    audioPlayer.thread = new Thread(audioPlayer);
    audioPlayer.thread.setPriority(3);
    audioPlayer.thread.start();
  }
  
  @Override
  public void onDestroy()
  {
    // Every registered activity is finished before the workers are asked to stop, and running is
    // cleared only at the end.
    if (wakeLock.isHeld()) wakeLock.release();
    if (optionsActivity != null) optionsActivity.finish();
    if (zoomActivity != null) zoomActivity.finish();
    if (thumbActivity != null) thumbActivity.finish();
    if (motionEventsActivity != null) motionEventsActivity.finish();
    if (motionEventActivity != null) motionEventActivity.finish();
    serviceLoop.requestStop();
    audioPlayer.stop();
    iCamService.running = false;
  }
}
