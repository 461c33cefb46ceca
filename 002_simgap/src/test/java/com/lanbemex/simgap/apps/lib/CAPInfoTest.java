/*
 * Feeds the CAPInfo console program a typed script through System.in and checks what it printed to
 * System.out. One test uses TestCap's file and the other a path that does not exist.
 */
package com.lanbemex.simgap.apps.lib;

import static org.junit.Assert.assertTrue;

import com.lanbemex.simgap.TestCap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The CAPInfo program as a user types at it. */
public class CAPInfoTest
{
  private static String run(String typed)
  {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try
    {
      // Both streams are swapped only for this call and restored in finally, so a throw from main
      // still leaves the runner's streams in place.
      System.setIn(new ByteArrayInputStream(typed.getBytes()));
      System.setOut(new PrintStream(buf, true));
      CAPInfo.main(new String[0]);
    }
    finally
    {
      System.setIn(in);
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  public void loadDescribeReadAndExit() throws Exception
  {
    String path = TestCap.build().getPath();
    // The first R comes before any load, so the output opens with the no-file message; R DEBUG
    // asks for a component TestCap never writes, and H prints the help.
    String s = run("R 1\nL " + path + "\nD\nR HEAD\nR 99\nR DEBUG\nH\nX\n");
    assertTrue(s, s.startsWith(">No CAP file loaded."));
    assertTrue(s, s.contains("CAP file is loaded: \"" + path + "\""));
    assertTrue(s, s.contains("Package AID:      A00000001801"));
    assertTrue(s, s.contains("Applet Package"));
    // The Import body lists one package with 02 then 01 before its AID, which CAPInfo shows as
    // v1.2.
    assertTrue(s, s.contains("Import PKG: 0. A0000000620101 v1.2"));
    assertTrue(s, s.contains("Applet Info: 0. A0000000180101 install method offset:0010"));
    assertTrue(s, s.contains(" HEADER Component (19 bytes)"));
    assertTrue(s, s.contains(" 0000: 01 00 10 DE CA FF ED"));
    assertTrue(s, s.contains(" DEBUG Component is not in the CAP file."));
    assertTrue(s, s.contains("Command format error!"));
    assertTrue(s, s.contains("L, LOAD <cap>: Load CAP file."));
  }

  @Test
  public void aBadFileIsReportedAndKeptForM()
  {
    String s = run("L nothing-here.cap\nM\nD\nX\n");
    assertTrue(s, s.contains("Error loading CAP file \"nothing-here.cap\":"));
    assertTrue(s, s.contains("======= Error ======="));
    assertTrue(s, s.contains("No CAP file loaded."));
  }
}
