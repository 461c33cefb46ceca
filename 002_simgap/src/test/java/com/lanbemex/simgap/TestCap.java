/*
 * Builds a minimal CAP archive in a temporary file that is deleted at exit, for CAPInfoTest and
 * SimgapExample to load. Each component becomes its own ZIP entry under pkg/javacard/, made of a
 * tag byte, a two-byte size and the body, all taken from the hex table.
 */
package com.lanbemex.simgap;

import com.lanbemex.simgap.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A tiny CAP file as CAPInfo reads it: one package with one applet, its components (tag, u2 size,
 * body) under pkg/javacard/ in a ZIP. The bodies hold no real bytecode.
 */
public class TestCap
{
  public static final byte[] PACKAGE = Util.hex2ba("A00000001801");
  public static final byte[] APPLET = Util.hex2ba("A0000000180101");

  public static File build() throws Exception
  {
    String[][] c = {
      {"Header", "01", "DECAFFED" + "0102" + "04" + "0001" + Util.LV(PACKAGE)},
      {"Directory", "02", hexZeros(31)},
      {"Applet", "03", "01" + Util.LV(APPLET) + "0010"},
      {"Import", "04", "01" + "0201" + "07A0000000620101"},
      {"ConstantPool", "05", "0000"},
      {"Class", "06", "0000"},
      {"Method", "07", hexZeros(300)},
      {"StaticField", "08", hexZeros(10)},
      {"RefLocation", "09", "00000000"},
      {"Descriptor", "0B", "0000"}};
    File f = File.createTempFile("tiny", ".cap");
    f.deleteOnExit();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f)))
    {
      for (String[] e : c)
      {
        z.putNextEntry(new ZipEntry("pkg/javacard/" + e[0] + ".cap"));
        // The size is the body's hex length halved. The Header body is 16 bytes, so its entry
        // starts 01 00 10 and is 19 bytes long, which is what CAPInfoTest expects.
        z.write(Util.hex2ba(e[1] + Util.hex((short) (e[2].length() / 2)) + e[2]));
        z.closeEntry();
      }
    }
    return f;
  }

  private static String hexZeros(int n)
  {
    // A new char array holds only '\0' characters, which become 2n zero digits, that is n zero
    // bytes; for example, hexZeros(31) gives 62 digits.
    return new String(new char[2 * n]).replace('\0', '0');
  }
}
