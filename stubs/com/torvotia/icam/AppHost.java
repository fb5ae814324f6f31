/*
 * Stand-in for the app's host, Android, which can't be had here. Under Robolectric it does only
 * the host's part: it launches ThumbActivity as the launcher does, creates iCamService when the
 * app starts or binds it and destroys it when the app stops it, starts the activities the app
 * asks for and finishes those that finish. It plays a user's finger from typed lines on standard
 * input (see the README) and ends at the end of its input.
 */
package com.torvotia.icam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
  static final String SERVICE_ACTION = "com.torvotia.icam.START_ICAM_SERVICE";

  final Application app = RuntimeEnvironment.getApplication();
  final ServiceController<iCamService> service = Robolectric.buildService(iCamService.class);
  boolean serviceCreated = false;
  /** The started activities, the one on top last. */
  final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

  public AppHost() {
    // Android calls onCreate before onBind and creates a service on bind; here onBind runs once,
    // at construction, on the service before it is created, and binding never creates it.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(SERVICE_ACTION),
        new ComponentName(app, iCamService.class), service.get().onBind(null));
  }

  public static void main(String[] args) {
    Result result = new JUnitCore().run(AppHost.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The typed lines, one command a line, until the end of the input. */
  @Test
  public void run() throws IOException {
    launch();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      try {
        System.out.print(command(line.trim()));
      } catch (RuntimeException e) {
        System.out.println("! " + line + ": " + e);
      }
      System.out.flush();
    }
    close();
  }

  public void launch() {
    start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    idle();
  }

  /** Stops the service, and with it the app's threads. */
  public void close() {
    if (serviceCreated) service.destroy();
    serviceCreated = false;
  }

  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
  }

  public iCamService service() {
    return service.get();
  }

  /** Does what one typed line says and returns what it prints. */
  public String command(String line) {
    String[] words = line.split(" ", 2);
    String arg = words.length > 1 ? words[1] : "";
    String out = "";
    Dialog dialog = shownDialog();
    switch (words[0]) {
      case "click":
        view(arg).performClick();
        break;
      case "item":
      case "hold":
        AdapterView<?> list = find(top().getWindow().getDecorView(), AdapterView.class);
        int n = Integer.parseInt(arg);
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (words[0].equals("item")) list.performItemClick(row, n, list.getItemIdAtPosition(n));
        else list.getOnItemLongClickListener().onItemLongClick(list, row, n, list.getItemIdAtPosition(n));
        break;
      case "menu":
        Menu menu = new MenuBuilder(top());
        // Android calls onCreateOptionsMenu once and onPrepareOptionsMenu before each showing;
        // here a fresh menu is built on every command and onPrepareOptionsMenu is never called.
        top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
          MenuItem item = menu.getItem(i);
          if (item.getTitle().toString().equals(arg)) top().onOptionsItemSelected(item);
        }
        break;
      case "dialog":
        if (arg.equals("cancel")) dialog.cancel();
        else ((AlertDialog) dialog).getButton(arg.equals("positive")
            ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        break;
      case "seek":
        String[] seek = arg.split(" ");
        SeekBar bar = (SeekBar) view(seek[0]);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(Integer.parseInt(seek[1]));
        listener.onProgressChanged(bar, bar.getProgress(), true);
        listener.onStopTrackingTouch(bar);
        break;
      case "type":
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View focus = root.findFocus();
        EditText field = focus instanceof EditText ? (EditText) focus : find(root, EditText.class);
        field.setText(arg);
        break;
      case "back":
        if (dialog != null) dialog.cancel();
        else top().onBackPressed();
        break;
      case "wait":
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
        while (System.currentTimeMillis() < end) waitMillis(10);
        break;
      case "screen":
        out = screen();
        break;
      case "shot":
        shot(arg);
        break;
      default:
        out = "? " + line + "\n";
    }
    idle();
    return out;
  }

  /** Lets the app's threads and its main looper run for this long. */
  public void waitMillis(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    idle();
  }

  /** Runs the main looper's due tasks one by one, doing the host's part before each. */
  public void idle() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    host();
    while (!looper.isIdle()) {
      looper.runOneTask();
      host();
    }
  }

  private void host() {
    ShadowApplication shadow = shadowOf(app);
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
      if (SERVICE_ACTION.equals(intent.getAction()) && !serviceCreated) {
        serviceCreated = true;
        // Only onCreate runs here, whereas Android also calls onStartCommand with the intent on
        // every startService.
        service.create();
      }
    }
    for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
      // Any stopService destroys the service here, even while it is bound; Android keeps a bound
      // service alive until it is unbound.
      if (SERVICE_ACTION.equals(intent.getAction())) close();
    }
    for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) start(intent);
    boolean topFinished = false;
    while (!stack.isEmpty() && top().isFinishing()) {
      // Here the finishing activity is paused, stopped and destroyed before the one below restarts
      // and resumes; Android resumes the one below first and only then stops and destroys the
      // finishing one.
      stack.remove(stack.size() - 1).pause().stop().destroy();
      topFinished = true;
    }
    for (int i = stack.size() - 2; i >= 0; i--) {
      if (stack.get(i).get().isFinishing()) stack.remove(i).destroy();
    }
    if (topFinished && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
  }

  private void start(Intent intent) {
    String name = intent.getComponent() != null ? intent.getComponent().getClassName()
        : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    Class<? extends Activity> type;
    try {
      type = Class.forName(name).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    if (below != null) below.pause();
    ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent);
    stack.add(started);
    started.create();
    host();
    started.start();
    host();
    started.postCreate(null).resume().visible();
    if (below != null) below.stop();
  }

  private Dialog shownDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private View view(String idName) {
    int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
    return top().findViewById(id);
  }

  private static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The top activity, the dialog shown, and every visible view with an id name or a text. */
  public String screen() {
    StringBuilder out = new StringBuilder(top() == null ? "(no screen)\n" : top().getClass().getSimpleName() + "\n");
    if (top() != null) describe(top().getWindow().getDecorView(), out);
    Dialog dialog = shownDialog();
    if (dialog instanceof AlertDialog) {
      ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
      out.append("dialog: ").append(shadow.getTitle()).append("\n");
      if (shadow.getMessage() != null) out.append(shadow.getMessage()).append("\n");
    }
    if (dialog != null) describe(dialog.getWindow().getDecorView(), out);
    return out.toString();
  }

  private void describe(View view, StringBuilder out) {
    if (!view.isShown()) return;
    String name = "";
    if (view.getId() > 0) {
      try {
        name = view.getResources().getResourceEntryName(view.getId());
      } catch (RuntimeException e) {
        name = "";
      }
    }
    String what = "";
    if (view instanceof CompoundButton) what = ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
    if (view instanceof TextView) what += " \"" + ((TextView) view).getText() + "\"";
    if (view instanceof ProgressBar) what = " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
    if (view instanceof AdapterView) what = " " + ((AdapterView<?>) view).getCount() + " items";
    if (!name.isEmpty() || !what.isEmpty()) {
      out.append("  ").append(name.isEmpty() ? view.getClass().getSimpleName() : name).append(what).append("\n");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** A PNG of the top window, the dialog shown drawn over it; a relative name is taken from the
      folder that app.dir names, where run-app was started. */
  public void shot(String file) {
    View decor = top().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    decor.draw(canvas);
    Dialog dialog = shownDialog();
    if (dialog != null) {
      View window = dialog.getWindow().getDecorView();
      canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
      window.draw(canvas);
    }
    File out = new File(file);
    if (!out.isAbsolute()) out = new File(System.getProperty("app.dir", "."), file);
    try (OutputStream stream = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
