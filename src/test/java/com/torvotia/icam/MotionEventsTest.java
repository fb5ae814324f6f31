/*
 * Robolectric tests of the motion events list and the single event screen against a stub camera.
 * Each event is a folder of frame images in a temporary directory. openEvents builds two events.
 * open then launches the app, goes through the zoom view to the events list, and waits until the
 * rows match the folders. The tests cover row names, image counts and thumbnails, thumbnails of
 * rows scrolled into view, deleting one event and then all, stepping through an event's images,
 * and deleting images until an event is empty.
 */
package com.torvotia.icam;

import static org.junit.Assert.*;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A camera's motion events, their images and their deletion. */
@RunWith(RobolectricTestRunner.class)
public class MotionEventsTest {
  Stubs stubs;
  File events;
  MotionEventsActivity list;

  /** Events "a" (red, green, blue) and "b" (blue, red), opened from the camera's zoom view. */
  void openEvents() throws Exception {
    // Each subfolder is one event, and its files are the event's images.
    events = Files.createTempDirectory("events").toFile();
    Stubs.frames(new File(events, "a"), Color.RED, Color.GREEN, Color.BLUE);
    Stubs.frames(new File(events, "b"), Color.BLUE, Color.RED);
    open();
  }

  /** Opens the camera's events list and waits for its rows. */
  void open() throws Exception {
    stubs = new Stubs();
    stubs.camera(Stubs.frames(Color.RED), events, null);
    stubs.host.launch();
    stubs.zoom();
    stubs.host.command("click m_view_motion_events");
    list = (MotionEventsActivity) stubs.host.top();
    // Waits for rows that have been drawn and for one adapter item per folder, so the tests can
    // read child views right away.
    stubs.waitFor(10, () -> list.getListView().getChildCount() > 0 && list.getListAdapter().getCount() == events.list().length);
  }

  @After
  public void stop() {
    stubs.close();
  }

  static int thumbnail(ListView view, int row) {
    return Stubs.centre((ImageView) view.getChildAt(row).findViewById(R.id.meli_thumb));
  }

  static String text(MotionEventActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void theEventsAreListedWithTheirImageCountsAndFirstImages() throws Exception {
    openEvents();
    ListView view = list.getListView();
    // The row shows the name with its trailing \0 kept.
    assertEquals("a\0", ((TextView) view.getChildAt(0).findViewById(R.id.meli_name)).getText().toString());
    // Row 1 is event b, which has two frames.
    assertEquals("2 Images", ((TextView) view.getChildAt(1).findViewById(R.id.meli_num_images)).getText().toString());
    stubs.waitFor(10, () -> Stubs.near(thumbnail(view, 0), Color.RED) && Stubs.near(thumbnail(view, 1), Color.BLUE));
  }

  @Test
  public void rowsScrolledIntoViewShowTheirFirstImagesOrNoneThatCantBeDecoded() throws Exception {
    events = Files.createTempDirectory("events").toFile();
    // Ten empty events, a to j, push k and l below the first screen of rows.
    for (char name = 'a'; name < 'k'; name++) new File(events, "" + name).mkdir();
    // Event k has one frame whose bytes are not a JPEG.
    Files.write(new File(Stubs.frames(new File(events, "k"), Color.GREEN), "frame0.jpg").toPath(), "not a JPEG".getBytes());
    Stubs.frames(new File(events, "l"), Color.RED);
    open();
    ListView view = list.getListView();
    // Waits for l's thumbnail to arrive before scrolling to it.
    stubs.waitFor(10, () -> list.adapter.getItem(11).thumbnail != null);
    view.setSelection(11);
    stubs.waitFor(10, () -> Stubs.near(thumbnail(view, view.getChildCount() - 1), Color.RED));
    // The row above l is event k, whose image cannot be decoded, and its centre reads as 0.
    assertEquals(0, thumbnail(view, view.getChildCount() - 2));
  }

  @Test
  public void anEventAndThenAllAreDeleted() throws Exception {
    openEvents();
    // Long-pressing row 1, which is event b, and confirming removes the row at once, before the
    // camera deletes the folder.
    stubs.host.command("hold 1");
    stubs.host.command("dialog positive");
    assertEquals(1, list.getListAdapter().getCount());
    stubs.waitFor(10, () -> !new File(events, "b").exists());
    // Event a is left untouched by b's deletion.
    assertTrue(new File(events, "a/frame2.jpg").exists());
    stubs.host.command("menu Delete all");
    assertEquals(0, list.getListAdapter().getCount());
    stubs.waitFor(10, () -> events.list().length == 0);
  }

  @Test
  public void anEventsImagesAreShownOneAtATimeWithTheirCaptions() throws Exception {
    openEvents();
    stubs.host.command("item 0");
    MotionEventActivity event = (MotionEventActivity) stubs.host.top();
    ImageView image = (ImageView) event.findViewById(R.id.me_image);
    stubs.waitFor(10, () -> text(event, R.id.me_caption).equals("frame0.jpg"));
    assertTrue(Stubs.near(Stubs.centre(image), Color.RED));
    // On a three-image event, three presses of next stop at the last image: the index goes 0 → 1 →
    // 2, and the third press is ignored because 2 + 1 is not less than 3.
    for (String step : new String[] {"me_next", "me_next", "me_next"}) stubs.host.command("click " + step);
    stubs.waitFor(10, () -> text(event, R.id.me_caption).equals("frame2.jpg"));
    // Requests for an event the camera doesn't know, named in more bytes than characters, get no
    // answer, and the screen stays as it was.
    MotionEventItem unknown = new MotionEventItem();
    unknown.name = "Gr\u00f6\u00dfe \u20ac\0";
    // Each of the next calls sends a request under the unknown name through a different
    // iCamService path.
    iCamService.setPendingName(unknown.name);
    iCamService.deleteEvent(unknown);
    iCamService.deleteImage(new Message(unknown.name));
    iCamService.setPendingMessage(new Message(unknown.name));
    // Gives the service one second to send and receive before the caption is checked.
    stubs.host.waitMillis(1000);
    assertEquals("frame2.jpg", text(event, R.id.me_caption));
    stubs.host.command("click me_previous");
    stubs.waitFor(10, () -> text(event, R.id.me_caption).equals("frame1.jpg"));
    assertTrue(Stubs.near(Stubs.centre(image), Color.GREEN));
  }

  @Test
  public void deletingImagesRefetchesTheThumbnailOrRemovesTheEmptiedEvent() throws Exception {
    openEvents();
    stubs.host.command("item 0");
    // After the delete, the index stays 0, and the delayed request fetches what is now the first
    // image, frame1.jpg.
    stubs.host.command("click me_delete");
    MotionEventActivity event = (MotionEventActivity) stubs.host.top();
    stubs.waitFor(10, () -> text(event, R.id.me_caption).equals("frame1.jpg"));
    assertFalse(new File(events, "a/frame0.jpg").exists());
    stubs.host.command("back");
    // Back in the list, event a's thumbnail becomes its new first image, green, and its count
    // becomes 2.
    stubs.waitFor(10, () -> Stubs.near(thumbnail(list.getListView(), 0), Color.GREEN));
    assertEquals("2 Images", ((TextView) list.getListView().getChildAt(0).findViewById(R.id.meli_num_images)).getText().toString());

    stubs.host.command("item 1");
    // Event b has two images, so the second delete brings its count to 0 and finishes the screen.
    stubs.host.command("click me_delete");
    stubs.host.command("click me_delete");
    stubs.host.waitMillis(300);
    // The list is on top again and keeps only event a.
    assertSame(list, stubs.host.top());
    assertEquals(1, list.getListAdapter().getCount());
    assertEquals("a\0", list.adapter.getItem(0).name);
    stubs.waitFor(10, () -> !new File(events, "b").exists());
  }
}
