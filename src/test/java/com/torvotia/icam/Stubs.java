package com.torvotia.icam;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;

/** The relay server and camera sources in-process, and the app under the host, for one account. */
class Stubs implements AutoCloseable {
  final RelayServer relay;
  final List<CameraSource> cameras = new ArrayList<>();
  final AppHost host = new AppHost();

  Stubs() throws Exception {
    this(true);
  }

  /** Without the relay server, a test may stand on its port. */
  Stubs(boolean withRelay) throws Exception {
    relay = withRelay ? new RelayServer(12613) : null;
    if (withRelay) new Thread(relay).start();
    RuntimeEnvironment.getApplication().getSharedPreferences("eula", Activity.MODE_PRIVATE)
        .edit().putBoolean("eula.accepted", true).commit();
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putString("idA", "home").putString("idB", "secret").commit();
  }

  CameraSource camera(File frames, File events, File audio) throws Exception {
    CameraSource camera = new CameraSource("localhost", "home", "secret", frames, events, audio);
    new Thread(camera).start();
    cameras.add(camera);
    return camera;
  }

  /** A new folder of solid-colour 64x48 JPEG files, one for each colour, in that order. */
  static File frames(Color... colors) throws Exception {
    return frames(Files.createTempDirectory("frames").toFile(), colors);
  }

  static File frames(File folder, Color... colors) throws Exception {
    folder.mkdirs();
    for (int i = 0; i < colors.length; i++) {
      BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, colors[i].getRGB());
      ImageIO.write(image, "jpg", new File(folder, "frame" + i + ".jpg"));
    }
    return folder;
  }

  /** The colour at the middle of a bitmap, or of an image view's picture, as RGB. */
  static int centre(Bitmap bitmap) {
    return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
  }

  static int centre(ImageView view) {
    return view.getDrawable() instanceof BitmapDrawable ? centre(((BitmapDrawable) view.getDrawable()).getBitmap()) : 0;
  }

  /** Waits for the grid's one camera and taps it. */
  ZoomActivity zoom() {
    waitFor(15, () -> ((GridView) host.top().findViewById(R.id.t_grid)).getChildCount() == 1);
    host.command("item 0");
    return (ZoomActivity) host.top();
  }

  /** Whether an RGB value is within JPEG's error of the colour. */
  static boolean near(int rgb, Color color) {
    Color c = new Color(rgb);
    return Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
        + Math.abs(c.getBlue() - color.getBlue()) < 48;
  }

  /** The next datagram on the socket, or null once its timeout passes. */
  static byte[] receive(DatagramSocket socket, DatagramPacket packet) throws Exception {
    try {
      socket.receive(packet);
      return Arrays.copyOf(packet.getData(), packet.getLength());
    } catch (SocketTimeoutException e) {
      return null;
    }
  }

  /** Lets the app run until the condition holds, for at most that many seconds. */
  void waitFor(int seconds, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      host.waitMillis(20);
    }
  }

  @Override
  public void close() {
    host.close();
    for (CameraSource camera : cameras) camera.stopped = true;
    if (relay != null) relay.close();
  }
}
