package com.lanbemex.simgap;

import android.content.Context;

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
}
