/*
 * Stand-in for a camera source (a desktop program with a webcam), which can't be had here: a
 * small working replacement that registers with the relay server under an account name and
 * password, opens a session (state 1) with each app the relay lists, reusing TransferSession,
 * UdpTransport and PeerAddress, and answers the app's files from its input folders (README,
 * DESIGN.md): frames are the JPEG files of the frames folder in turn, audio is a raw 8 kHz 16-bit
 * mono PCM file sent while sound is on, motion compares consecutive frames' pixels against the
 * sensitivity setting, settings are kept in memory, and events are the sub-folders of the events
 * folder, whose JPEG files are their images, captioned with their file names.
 * Run: CameraSource <relay host> <account name> <password> <frames folder> <events folder> [audio.pcm]
 */
package com.torvotia.icam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import javax.imageio.ImageIO;

public class CameraSource implements Runnable {
  final byte[] keyA;
  final byte[] keyB;
  final File frames;
  final File events;
  final byte[] audio;
  final PeerAddress relay;
  final Selector selector;
  final Receiver transport;
  final List<Link> links = new ArrayList<>();
  volatile boolean stopped = false;

  // The settings the app shows and changes (0x40 and 64).
  volatile boolean notifications = false;
  volatile int minimum = 0;
  volatile int maximum = 100;
  volatile int sensitivity = 50;
  volatile boolean record = true;

  CameraSource(String relayHost, String idA, String idB, File frames, File events, File audio)
      throws Exception {
    // The keys as iCamService.computeKeys makes them.
    MessageDigest digest = MessageDigest.getInstance("SHA");
    keyA = digest.digest((idA + idB).getBytes());
    keyB = digest.digest((idB + idA).getBytes());
    this.frames = frames;
    this.events = events;
    this.audio = audio == null ? null : Files.readAllBytes(audio.toPath());
    relay = new PeerAddress(relayHost);
    selector = Selector.open();
    transport = new Receiver(selector);
  }

  public static void main(String[] args) throws Exception {
    CameraSource camera = new CameraSource(args[0], args[1], args[2], new File(args[3]),
        new File(args[4]), args.length > 5 ? new File(args[5]) : null);
    System.out.println("camera source of " + args[1] + " on UDP " + camera.transport.localPort);
    camera.run();
  }

  @Override
  public void run() {
    long registered = 0;
    try {
      while (!stopped) {
        if (System.currentTimeMillis() - registered >= 3000) {
          registered = System.currentTimeMillis();
          ByteBuffer buffer = ByteBuffer.allocate(29);
          buffer.put(keyA).put(PeerAddress.encode(transport.localAddress)).put((byte) 4).flip();
          transport.enqueue(null, buffer, relay);
        }
        for (Iterator<Link> i = links.iterator(); i.hasNext(); ) {
          Link link = i.next();
          link.tick();
          if (link.state == 0) i.remove();
        }
        selector.select(10);
        for (SelectionKey key : selector.selectedKeys()) {
          if (key.isReadable()) transport.onReadable();
          if (key.isValid() && key.isWritable()) transport.onWritable();
        }
        selector.selectedKeys().clear();
      }
      transport.channel.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** The relay's answer: this camera's address as seen, then the apps of the account. */
  void onRelayAnswer(ByteBuffer data) {
    if (data.get() != 2) return;
    PeerAddress self = new PeerAddress(PeerAddress.readAddress(data), transport.localAddress);
    int count = data.getInt();
    for (int i = 0; i < count; i++) {
      PeerAddress app = PeerAddress.read(data);
      app.setRelayed(self);
      boolean known = false;
      for (Link link : links) known |= link.peer.updateFrom(app);
      if (!known) links.add(new Link(app));
    }
  }

  static File[] sorted(File[] files) {
    if (files == null) return new File[0];
    Arrays.sort(files);
    return files;
  }

  static File[] jpegs(File folder) {
    return sorted(folder.listFiles((dir, name) ->
        name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg")));
  }

  File[] eventFolders() {
    return sorted(events.listFiles(File::isDirectory));
  }

  /** The event folder of that name, or null for a name the camera doesn't know. */
  File event(String name) {
    for (File folder : eventFolders()) {
      if (folder.getName().equals(name)) return folder;
    }
    return null;
  }

  static void delete(File event) {
    for (File file : sorted(event.listFiles())) file.delete();
    event.delete();
  }

  /** The socket: packets under another keyA, and a 17 whose payload is not keyB, are dropped. */
  final class Receiver extends UdpTransport {
    Receiver(Selector selector) {
      super(selector);
    }

    @Override
    protected void onReadable() {
      while (true) {
        ByteBuffer data = ByteBuffer.allocate(1536);
        InetSocketAddress sender;
        try {
          sender = (InetSocketAddress) channel.receive(data);
        } catch (IOException e) {
          return;
        }
        if (sender == null) return;
        data.flip();
        byte[] key = new byte[20];
        if (data.remaining() < 21) continue;
        data.get(key);
        if (!Arrays.equals(key, keyA)) continue;
        if (sender.equals(relay.getActive())) {
          onRelayAnswer(data);
          continue;
        }
        PeerAddress from = new PeerAddress(sender, PeerAddress.readAddress(data));
        if (data.get(data.position()) == 17) {
          byte[] payload = new byte[Math.min(20, data.remaining() - 1)];
          data.duplicate().position(data.position() + 1).get(payload);
          if (!Arrays.equals(payload, keyB)) continue;
        }
        for (Link link : links) {
          if (link.handleMessage(from, data.duplicate())) break;
        }
      }
    }
  }

  /** The session with one app. */
  final class Link extends TransferSession {
    int frame = 0;
    boolean frameWanted = false;
    boolean fullFrame = false;
    long nextFrame = 0;
    BufferedImage previous = null;
    Boolean motionSent = null;
    long soundUntil = 0;
    long nextAudio = 0;
    int audioPosition = 0;

    Link(PeerAddress app) {
      super(CameraSource.this.transport, keyA, null);
      peer = app;
      state = 1;
      credits = 30;
    }

    @Override
    public void tick() {
      super.tick();
      if (state != 5) return;
      long now = System.currentTimeMillis();
      if (frameWanted && now >= nextFrame) {
        frameWanted = false;
        nextFrame = now + 200;
        sendFrame();
      }
      if (audio != null && now < soundUntil && now >= nextAudio) {
        nextAudio = now + 50;
        sendAudio();
      }
    }

    @Override
    protected void onFileReceived(ByteBuffer data) {
      byte command = data.get();
      switch (command) {
        case 65:
          sendSettings();
          break;
        case 0:
        case 1:
          frameWanted = true;
          fullFrame = command == 1;
          soundUntil = fullFrame && data.get() == 1 ? System.currentTimeMillis() + 2000 : 0;
          break;
        case 64:
          notifications = data.get() == 1;
          sensitivity = data.getInt();
          record = data.get() == 1;
          sendSettings();
          break;
        case 80:
          send(file -> {
            File[] folders = eventFolders();
            file.writeByte(0x51);
            file.writeInt(folders.length);
            for (File folder : folders) {
              writeName(file, folder.getName());
              file.writeInt(jpegs(folder).length);
            }
          });
          break;
        case 82: {
          String name = readName(data);
          File event = event(name);
          if (event == null || jpegs(event).length == 0) break;
          byte[] jpeg = read(jpegs(event)[0]);
          send(file -> {
            file.writeByte(0x53);
            writeName(file, name);
            file.writeInt(jpeg.length);
            file.write(jpeg);
          });
          break;
        }
        case 84: {
          String name = readName(data);
          int index = data.getInt();
          File event = event(name);
          if (event == null || index < 0 || index >= jpegs(event).length) break;
          File image = jpegs(event)[index];
          byte[] jpeg = read(image);
          send(file -> {
            file.writeByte(0x55);
            writeName(file, name);
            file.writeInt(index);
            writeName(file, image.getName());
            file.writeInt(jpeg.length);
            file.write(jpeg);
          });
          break;
        }
        case 86: {
          File event = event(readName(data));
          if (event != null) delete(event);
          break;
        }
        case 87: {
          File event = event(readName(data));
          int index = data.getInt();
          if (event != null && index >= 0 && index < jpegs(event).length) jpegs(event)[index].delete();
          break;
        }
        case 88:
          for (File event : eventFolders()) delete(event);
          break;
        default:
      }
    }

    void sendSettings() {
      send(file -> {
        file.writeByte(0x40);
        file.writeByte(notifications ? 1 : 0);
        file.writeInt(minimum);
        file.writeInt(maximum);
        file.writeInt(sensitivity);
        file.writeByte(record ? 1 : 0);
      });
    }

    void sendFrame() {
      File[] files = jpegs(frames);
      if (files.length == 0) return;
      byte[] jpeg = read(files[frame++ % files.length]);
      send(file -> {
        file.writeByte(fullFrame ? 17 : 16);
        file.writeInt(Integer.reverseBytes(jpeg.length));
        file.write(jpeg);
      });
      if (!fullFrame) {
        motionSent = null;
        return;
      }
      boolean moving = moving(jpeg);
      if (motionSent == null || motionSent != moving) {
        motionSent = moving;
        send(file -> {
          file.writeByte(0x42);
          file.writeByte(moving ? 1 : 0);
        });
      }
    }

    /** Whether the share of pixels that changed since the last full frame passes the threshold
        the sensitivity sets: a tenth of the pixels at the lowest sensitivity, any at the highest. */
    boolean moving(byte[] jpeg) {
      BufferedImage image;
      try {
        image = ImageIO.read(new ByteArrayInputStream(jpeg));
      } catch (IOException e) {
        return false;
      }
      BufferedImage last = previous;
      previous = image;
      if (last == null || image == null) return false;
      if (last.getWidth() != image.getWidth() || last.getHeight() != image.getHeight()) return true;
      long changed = 0;
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          int a = last.getRGB(x, y);
          int b = image.getRGB(x, y);
          int difference = Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff))
              + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) + Math.abs((a & 0xff) - (b & 0xff));
          if (difference > 48) changed++;
        }
      }
      long pixels = (long) image.getWidth() * image.getHeight();
      return changed * 10 * (maximum - minimum) > pixels * (maximum - sensitivity);
    }

    /** The next 50 ms of the audio file as one user-data frame of kind 0. */
    void sendAudio() {
      int length = Math.min(800, audio.length) & ~1;
      ByteBuffer buffer = ByteBuffer.allocate(1536);
      buffer.put(keyA).put(PeerAddress.encode(transport.localAddress)).put((byte) 127);
      buffer.put((byte) 0x20).putInt(1);
      buffer.putInt(audioPosition).put((byte) 0).putInt(audioPosition);
      buffer.put((byte) 0).put((byte) 0).putInt(0).putInt(0).putInt(length);
      for (int i = 0; i < length; i++) buffer.put(audio[(audioPosition + i) % audio.length]);
      audioPosition = (audioPosition + length) % audio.length;
      buffer.flip();
      transport.enqueue(this, buffer, peer);
    }

    void send(FileWriter writer) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        writer.write(new DataOutputStream(bytes));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      start(ByteBuffer.wrap(bytes.toByteArray()));
    }

    @Override
    protected void onConnected(boolean connected) {}

    @Override
    protected void onRequestStart(boolean transferAccepted) {
      if (!transferAccepted) disconnect();
    }

    @Override
    protected void onComplete() {
      disconnect();
    }

    @Override
    protected void onUserData(ByteBuffer data) {}
  }

  interface FileWriter {
    void write(DataOutputStream file) throws IOException;
  }

  static byte[] read(File file) {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Names end with a 0 byte. */
  static void writeName(DataOutputStream file, String name) throws IOException {
    file.write(name.getBytes(StandardCharsets.UTF_8));
    file.writeByte(0);
  }

  static String readName(ByteBuffer data) {
    ByteArrayOutputStream name = new ByteArrayOutputStream();
    for (byte b; data.hasRemaining() && (b = data.get()) != 0; ) name.write(b);
    return new String(name.toByteArray(), StandardCharsets.UTF_8);
  }
}
