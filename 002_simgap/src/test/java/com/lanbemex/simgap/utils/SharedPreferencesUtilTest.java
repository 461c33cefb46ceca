package com.lanbemex.simgap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest
{
  private final SharedPreferencesUtil _sp = new SharedPreferencesUtil(
      RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE));

  @Test
  public void valuesComeBackWithTheTypeTheyWerePutWith()
  {
    _sp.putV("s", "text");
    _sp.putV("i", 7);
    _sp.putV("b", true);
    _sp.putV("f", 1.5f);
    _sp.putV("l", 1L << 40);
    _sp.putV("o", new StringBuilder("other"));
    assertEquals("text", _sp.getV("s", ""));
    assertEquals(7, _sp.getV("i", 0));
    assertEquals(true, _sp.getV("b", false));
    assertEquals(1.5f, _sp.getV("f", 0f));
    assertEquals(1L << 40, _sp.getV("l", 0L));
    assertEquals("other", _sp.getV("o", null));
    assertEquals("default", _sp.getV("missing", "default"));
    assertEquals(6, _sp.getAll().size());
  }

  @Test
  public void removeAndClearAllDropKeys()
  {
    _sp.putV("a", "1");
    _sp.putV("b", "2");
    _sp.remove("a");
    assertFalse(_sp.contains("a"));
    assertTrue(_sp.contains("b"));
    _sp.clearAll();
    assertTrue(_sp.getAll().isEmpty());
  }
}
