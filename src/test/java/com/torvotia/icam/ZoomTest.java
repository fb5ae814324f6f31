/*
 * Exercises the zoom screen end to end under Robolectric. Stubs starts the relay and one
 * in-process CameraSource fed from generated JPEG folders, AppHost launches the app, and zoom()
 * taps the camera's grid cell. The tests then poll either the screen's views (picture centre
 * colour, motion light colour, toggle and seek bar states) or the camera's fields until the
 * expected value appears, with a 10-second limit per wait. The stubs are closed after every test.
 */
package com.torvotia.icam;

import static org.junit.Assert.*;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One camera's zoom view, its sound, motion light and settings. */
@RunWith(RobolectricTestRunner.class)
public class ZoomTest {
  Stubs stubs;
  CameraSource camera;

  @After
  public void stop() {
    // Closing destroys the service and stops the camera and relay threads, which would otherwise
    // run on into the next test.
    stubs.close();
  }

  /** Starts the app with one camera of those frames and opens its zoom view by tapping its cell. */
  ZoomActivity zoom(File frames, File audio) throws Exception {
    stubs = new Stubs();
    // The frames folder is also passed as the camera's events folder.
    camera = stubs.camera(frames, frames, audio);
    stubs.host.launch();
    ZoomActivity zoom = stubs.zoom();
    // Once the zoom screen is on top, the service must report view 0.
    assertEquals(0, stubs.host.service().getCurrentView());
    return zoom;
  }

  @Test
  public void theZoomViewFollowsTheCamerasFramesAndTappingItTogglesTheControls() throws Exception {
    // Between the red and the green frame comes one that can't be decoded.
    File frames = Stubs.frames(Color.RED, Color.BLUE, Color.GREEN);
    // The blue frame is overwritten with plain text, so the camera sends undecodable bytes between
    // red and green.
    Files.write(new File(frames, "frame1.jpg").toPath(), "not a JPEG".getBytes());
    ImageView picture = (ImageView) zoom(frames, null).findViewById(R.id.m_image_view);
    // Seeing red and then green shows the picture keeps following the camera past the bad frame.
    stubs.waitFor(10, () -> Stubs.near(Stubs.centre(picture), Color.RED));
    stubs.waitFor(10, () -> Stubs.near(Stubs.centre(picture), Color.GREEN));
    View controls = stubs.host.top().findViewById(R.id.m_bottom_zoom_controls);
    // The controls start visible, and each tap on the picture flips them: invisible, then visible
    // again.
    stubs.host.command("click m_image_view");
    assertEquals(View.INVISIBLE, controls.getVisibility());
    stubs.host.command("click m_image_view");
    assertEquals(View.VISIBLE, controls.getVisibility());
  }

  @Test
  public void withCameraSoundOnTheCamerasAudioReachesTheAudioTrack() throws Exception {
    byte[] audio = new byte[4000];
    new Random(7).nextBytes(audio);
    File pcm = File.createTempFile("audio", ".pcm");
    Files.write(pcm.toPath(), audio);
    ByteArrayOutputStream played = new ByteArrayOutputStream();
    // Every buffer written to an AudioTrack is appended under a lock, because the test thread
    // reads the buffer while writes may arrive from another thread.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      synchronized (played) { played.write(data, 0, data.length); }
    });
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putBoolean("sound_on", true).commit();
    zoom(Stubs.frames(Color.RED), pcm);
    // 1600 bytes is two of the camera's 800-byte sends, 100 ms of 8 kHz 16-bit mono audio.
    stubs.waitFor(10, () -> { synchronized (played) { return played.size() >= 1600; } });
    byte[] heard;
    synchronized (played) { heard = played.toByteArray(); }
    // The first 1600 bytes played must equal the file's start, so playback began at offset 0 with
    // nothing lost or reordered.
    assertArrayEquals(Arrays.copyOf(audio, 1600), Arrays.copyOf(heard, 1600));
  }

  @Test
  public void motionLightsTheIndicatorWithTheAlertSoundWhenTappedOn() throws Exception {
    List<DataSource> sounds = new CopyOnWriteArrayList<>();
    // Records every data source handed to a MediaPlayer, so the test can see whether an alert
    // played and which one.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sounds.add(source);
      return new ShadowMediaPlayer.MediaInfo();
    });
    // Two red frames followed by two green ones: the change from red to green is the motion.
    ImageView light = (ImageView) zoom(Stubs.frames(Color.RED, Color.RED, Color.GREEN, Color.GREEN), null)
        .findViewById(R.id.m_motion_light);
    // Before any motion the light is grey, (96,96,96).
    assertEquals(new Color(96, 96, 96).getRGB() & 0xffffff, Stubs.centre(light));
    // Motion turns it red (224,32,32), and no sound has played, since the sound setting starts
    // off.
    stubs.waitFor(10, () -> Stubs.centre(light) == (new Color(224, 32, 32).getRGB() & 0xffffff));
    assertTrue(sounds.isEmpty());

    // The first tap turns the sound setting on; the light then turns amber (240,160,0) and the
    // alert resource plays.
    stubs.host.command("click m_motion_light");
    assertTrue(AppSettings.isSoundEnabled(light.getContext()));
    stubs.waitFor(10, () -> Stubs.centre(light) == (new Color(240, 160, 0).getRGB() & 0xffffff));
    stubs.waitFor(10, () -> !sounds.isEmpty());
    // The expected source is the resource URI of id 2130968577, which the next assertion ties to
    // raw/alert.
    assertEquals(DataSource.toDataSource(light.getContext(),
        Uri.parse("android.resource://com.torvotia.icam/2130968577")), sounds.get(0));
    assertEquals("com.torvotia.icam:raw/alert", light.getResources().getResourceName(2130968577));

    // A second tap turns the setting off again.
    stubs.host.command("click m_motion_light");
    assertFalse(AppSettings.isSoundEnabled(light.getContext()));
  }

  @Test
  public void theCamerasSettingsAreShownAndChangesReachItAndComeBack() throws Exception {
    ZoomActivity zoom = zoom(Stubs.frames(Color.RED), null);
    ToggleButton notifications = (ToggleButton) zoom.findViewById(R.id.m_send_notifications);
    SeekBar sensitivity = (SeekBar) zoom.findViewById(R.id.m_sensitivity);
    ToggleButton record = (ToggleButton) zoom.findViewById(R.id.m_record_motion_events);
    // Waiting for record to be checked confirms the camera's settings have arrived: record on,
    // notifications off, sensitivity 50 on a 0 to 100 bar.
    stubs.waitFor(10, () -> record.isChecked());
    assertFalse(notifications.isChecked());
    assertEquals(100, sensitivity.getMax());
    assertEquals(50, sensitivity.getProgress());

    // Each change is echoed; the next waits for the echo, as a later one would undo it.
    stubs.host.command("seek m_sensitivity 80");
    stubs.waitFor(10, () -> camera.sensitivity == 80);
    stubs.host.waitMillis(500);
    stubs.host.command("click m_send_notifications");
    stubs.waitFor(10, () -> camera.notifications);
    stubs.host.waitMillis(500);
    stubs.host.command("click m_record_motion_events");
    stubs.waitFor(10, () -> !camera.record);
    stubs.host.waitMillis(500);
    // Raising the camera's minimum sends nothing by itself; the toggle that follows makes the
    // camera echo its settings, now with minimum 10 and maximum 100.
    camera.minimum = 10;
    stubs.host.command("click m_record_motion_events");
    // The bar maximum becomes 90 (100 − 10) and its progress 70 (80 − 10), so the bar is measured
    // from the minimum.
    stubs.waitFor(10, () -> sensitivity.getMax() == 90 && record.isChecked());
    assertEquals(70, sensitivity.getProgress());
    assertTrue(notifications.isChecked());
  }
}
