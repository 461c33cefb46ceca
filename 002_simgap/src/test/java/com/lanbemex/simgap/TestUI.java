/*
 * Plays the app's side of UI for the tests. It hands out the Context and the extra parameter, and
 * answers feature checks through the PackageManager. It answers permission requests at once with
 * the grants already held, and records each request's call type. Its inLongTask runs a test body
 * on the library's long-task thread while the calling thread keeps Robolectric's main looper idle,
 * then rethrows whatever the body threw.
 */
package com.lanbemex.simgap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanbemex.simgap.ui.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's part of UI as the tests play it: parameter 0 and -1 are the Context, 1 the extra
 * parameter; features come from the PackageManager; a permission request is answered at once with
 * what the system has granted, as when the user refuses.
 */
public class TestUI extends UI
{
  public final Context ctx;
  public final Object extra;
  /** The request codes that reached requestPermissions, in order. */
  public final List<Integer> permissionRequests = new ArrayList<Integer>();

  public TestUI(Context ctx, Object extra)
  {
    this.ctx = ctx;
    this.extra = extra;
  }

  @Override
  public Object getParameter(int paramId)
  {
    // Only id 1 returns the extra; every other id, not just 0 and -1, returns the Context.
    return (paramId == 1) ? extra : ctx;
  }

  @Override
  public boolean checkSystemFeature(Object ctx, String feature)
  {
    return ((Context) ctx).getPackageManager().hasSystemFeature(feature);
  }

  @Override
  public void requestPermissions(int callType, Object reqCode, Object permissions, PermissionsRequestListener listener)
  {
    permissionRequests.add(callType);
    // The second argument carries the permission names; each name is answered with
    // checkSelfPermission, and the listener is called before this method returns.
    String[] p = (String[]) reqCode;
    int[] r = new int[p.length];
    for (int i = 0; i < p.length; i++)
      r[i] = ctx.checkSelfPermission(p[i]);
    listener.onPermissionRequestResult(callType, p, r, permissions);
  }

  @Override
  public void updateUI(int id, String key, Object parameter) {}

  @Override
  public void popup(String title, String message, int titleTextId, ICaller caller, Object... args) {}

  @Override
  public void popup(String title, String message, int titleTextId, String[] btnTexts, ICaller caller, Object... args) {}

  @Override
  public void popup(String title, String message, String btnText, ICaller caller, Object... args) {}

  @Override
  public void popup(String title, String message, int titleTextId, int btnTextId, ICaller caller, Object... args) {}

  @Override
  public void popupWait(String title, String message, ICaller caller, Object... args) {}

  @Override
  public String lang(int textId)
  {
    return "";
  }

  public interface Body
  {
    void run() throws Throwable;
  }

  /** As an app does: the library runs in a long task while the main thread loops. */
  public void inLongTask(final Body body) throws Throwable
  {
    // A one-slot array lets the anonymous caller hand a throw back to this thread.
    final Throwable[] failed = new Throwable[1];
    Thread t = startLongTask(new ICaller()
    {
      @Override
      public Object exchangeInfo(int infoId, Object... args)
      {
        try
        {
          // Only the start call runs the body; the task's other info calls are ignored.
          if (infoId == INFO_ID_START)
            body.run();
        }
        catch (Throwable x)
        {
          failed[0] = x;
        }
        return null;
      }
    });
    while (t.isAlive())
    {
      // Work posted to the paused main looper, such as the binding delivery, runs only when the
      // looper is idled here; join(5) keeps each pass short.
      shadowOf(Looper.getMainLooper()).idle();
      t.join(5);
    }
    // The throw is repeated here so that an assertion failing on the worker thread fails the test.
    if (failed[0] != null)
      throw failed[0];
  }
}
