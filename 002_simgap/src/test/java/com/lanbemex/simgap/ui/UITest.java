/*
 * Checks UI's own helpers through a TestUI that has no Context. The tests cover the long-task call
 * sequence, InfoText layout, the pop helpers and debug output by level.
 */
package com.lanbemex.simgap.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanbemex.simgap.TestUI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UITest
{
  private final TestUI _ui = new TestUI(null, null);

  @Test
  public void longTaskRunsStartClosingClosedAndFlagsAThrow() throws Exception
  {
    final List<String> seen = new ArrayList<String>();
    UI.ICaller caller = new UI.ICaller()
    {
      @Override
      public Object exchangeInfo(int infoId, Object... args)
      {
        // Each call is logged as its hex id, plus its first argument when there is one.
        seen.add(Integer.toHexString(infoId) + (args.length > 0 ? "=" + args[0] : ""));
        if (infoId == INFO_ID_START)
          return "r" + args[0];
        if (infoId == INFO_ID_CLOSED)
          throw new IllegalStateException("x");
        return null;
      }
    };
    _ui.startLongTask(caller, 7).join();
    // The start call gets 7, and its result r7 is passed to the next call; the closed call's throw
    // comes back as one more call, on that id with the high bit set and the exception as its
    // argument.
    assertEquals("[10001=7, 10010=r7, 10018, 80010018=java.lang.IllegalStateException: x]", seen.toString());
  }

  @Test
  public void infoTextPadsTitlesToTheWidestKey()
  {
    UI.InfoText it = new UI.InfoText("\n");
    it.add("A", "1");
    it.add("Long", "2\n3");
    it.add("Section", null);
    // Titles are right-aligned to the widest key that has a value, here Long. Section has no value
    // and is not padded, and the value's second line gets a blank title.
    assertEquals("   A: 1\nLong: 2\n    : 3\nSection\n", it.getText(": "));
    assertArrayEquals(new String[] {"A", "1", "Long", "2", "", "3", "Section", null}, it.getTexts("|"));
    it.clear();
    it.add("B", "4");
    assertEquals("B: 4\n", it.getText(": "));
  }

  @Test
  public void popAndPopInsert()
  {
    Object[] a = {"a", "b", "c"};
    assertArrayEquals(new Object[] {"b", "c"}, UI.pop(a, 1));
    // Popping more elements than the array holds gives an empty array.
    assertArrayEquals(new Object[0], UI.pop(a, 5));
    assertArrayEquals(new Object[] {"x", "b", "c"}, UI.popInsert(a, 1, "x"));
    assertNull(UI.popInsert(null, 0, "x"));
  }

  @Test
  public void debugLinesPrintUpToTheDebugLevel()
  {
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    try
    {
      _ui.dbg("t", "hidden");
      _ui.setDebugLevel(2);
      _ui.dbg(2, "t", "shown");
      _ui.dbg(3, "t", "too deep");
    }
    finally
    {
      System.setErr(err);
    }
    // Only the level-2 line reaches System.err; \r is stripped so the check holds with either line
    // separator.
    assertEquals("[d] t: shown\n", buf.toString().replace("\r", ""));
  }
}
