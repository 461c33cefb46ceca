/*
 * Reads Java Card CAP files, which are zip archives of component files, into byte arrays and
 * summary values. The static getLoadInfo walks the entries below a JAVACARD folder and, depending
 * on mode bits, returns the package and applet AIDs, the raw components indexed by ID, and a SHA
 * digest and byte total over the components in one of two install orders. The constructor matches
 * entries by their last path segment instead, parses the Header, Directory, Applet and Import
 * components into public fields, and keeps a private copy of each component for getRawData. Both
 * paths read components through one static 64 KiB buffer, so each component is copied out before
 * the next entry is read. The interactive console in main loads a file, prints getDescription and
 * dumps single components in hex.
 */
package com.lanbemex.simgap.apps.lib;

import com.lanbemex.simgap.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An instance holds what the constructor parsed from one CAP file; getLoadInfo and the parsing
 * helpers are static and use no instance state.
 */
public class CAPInfo {
  /**
   * The IDs run 1 to 12 and serve directly as indexes into the raws array of getLoadInfo and into
   * COMP_NAMES, and as the keys of the getRawData switch.
   */
  public static final int ID_HEADER             = 1;
  public static final int ID_DIRECTORY          = 2;
  public static final int ID_APPLET             = 3;
  public static final int ID_IMPORT             = 4;
  public static final int ID_CONSTANTPOOL       = 5;
  public static final int ID_CLASS              = 6;
  public static final int ID_METHOD             = 7;
  public static final int ID_STATICFIELD        = 8;
  public static final int ID_REFERENCELOCATION  = 9;
  public static final int ID_EXPORT             = 10;
  public static final int ID_DESCRIPTOR         = 11;
  public static final int ID_DEBUG              = 12;
  /**
   * Both tables list the same ten IDs and differ only in whether APPLET or IMPORT comes third.
   * DESCRIPTOR and DEBUG appear in neither, so getLoadInfo never hashes or counts them.
   */
  public static final int[] INSTALL_ORDER_SUN = {
                             ID_HEADER,
                             ID_DIRECTORY,
                             ID_APPLET,
                             ID_IMPORT,
                             ID_CLASS,
                             ID_METHOD,
                             ID_STATICFIELD,
                             ID_EXPORT,
                             ID_CONSTANTPOOL,
                             ID_REFERENCELOCATION
                            };
  public static final int[] INSTALL_ORDER_IBM = {
                             ID_HEADER,
                             ID_DIRECTORY,
                             ID_IMPORT,
                             ID_APPLET,
                             ID_CLASS,
                             ID_METHOD,
                             ID_STATICFIELD,
                             ID_EXPORT,
                             ID_CONSTANTPOOL,
                             ID_REFERENCELOCATION
                            };
  /**
   * Indexed by component ID, so slot 0 is null and the console's prefix search starts at 1. The
   * order here decides which ID a shared prefix picks.
   */
  private static String[] COMP_NAMES = {
    null, "HEADER", "DIRECTORY", "APPLET", "IMPORT", "CONSTANTPOOL", "CLASS",
    "METHOD", "STATICFIELD", "REFERENCELOCATION", "EXPORT", "DESCRIPTOR",
    "DEBUG"
  };

  /**
   * Every component is read into this one shared array, so its contents belong to whichever entry
   * was read last. Components larger than its 65536 bytes are rejected by readComponent.
   */
  private static byte[] _buf = new byte[65536];


  // component file names
  private static final String FN_HEADER               = "Header.cap";
  private static final String FN_DIRECTORY            = "Directory.cap";
  private static final String FN_APPLET               = "Applet.cap";
  private static final String FN_IMPORT               = "Import.cap";
  private static final String FN_CLASS                = "Class.cap";
  private static final String FN_METHOD               = "Method.cap";
  private static final String FN_STATICFIELD          = "Staticfield.cap";
  private static final String FN_EXPORT               = "Export.cap";
  private static final String FN_CONSTANTPOOL         = "Constantpool.cap";
  private static final String FN_REFERENCELOCATION    = "RefLocation.cap";
  private static final String FN_DESCRIPTOR           = "Descriptor.cap";
  private static final String FN_DEBUG                = "Debug.cap";

  /**
   * Public fields keep these defaults when the matching component is missing from the archive.
   * Package_Name starts as the constructor's pName and is replaced only when the Header carries a
   * name after the AID.
   */
  public String Package_Name    = "";
  public byte[] Package_AID     = null;
  public int CAP_Major_Version  = 2;
  public int CAP_Minor_Version  = 1;
  public boolean Support_Integer= false;
  public boolean Has_Applet     = false;
  public boolean Has_Export     = false;
  public int Package_Major_Version  = 1;
  public int Package_Minor_Version  = 0;
  /**
   * The Size_ values other than Size_CAP are copied from the Directory component; Size_CAP is
   * derived from three of them at the end of the constructor.
   */
  public int Size_Class             = 0;
  public int Size_Method            = 0;
  public int Size_Export            = 0;
  public int Size_CAP               = 0;
  public int Size_Static            = 0;


  // extended info
  public int Size_StaticField               = 0;
  public int Size_ConstantPool              = 0;
  public int Size_ReferenceLocation         = 0;
  public int Size_Descriptor                = 0;
  public int Size_Debug                     = 0;
  /**
   * Import entries are laid out as minor version, major version, AID length, AID. Applet entries
   * are laid out as AID length, AID, two-byte install method offset.
   */
  public byte[][] Import_List               = null;
  public byte[][] Applet_List               = null;


  // raw data of component
  private byte[] raw_Header                 = null;
  private byte[] raw_Directory              = null;
  private byte[] raw_Applet                 = null;
  private byte[] raw_Import                 = null;
  private byte[] raw_ConstantPool           = null;
  private byte[] raw_Class                  = null;
  private byte[] raw_Method                 = null;
  private byte[] raw_StaticField            = null;
  private byte[] raw_ReferenceLocation      = null;
  private byte[] raw_Export                 = null;
  private byte[] raw_Descriptor             = null;
  private byte[] raw_Debug                  = null;
  // buffers handed out by getRawData(...), refilled from the raw data on each call
  private byte[] dup_Header                 = null;       // duplicate
  private byte[] dup_Directory              = null;       // duplicate
  private byte[] dup_Applet                 = null;       // duplicate
  private byte[] dup_Import                 = null;       // duplicate
  private byte[] dup_ConstantPool           = null;       // duplicate
  private byte[] dup_Class                  = null;       // duplicate
  private byte[] dup_Method                 = null;       // duplicate
  private byte[] dup_StaticField            = null;       // duplicate
  private byte[] dup_ReferenceLocation      = null;       // duplicate
  private byte[] dup_Export                 = null;       // duplicate
  private byte[] dup_Descriptor             = null;       // duplicate
  private byte[] dup_Debug                  = null;       // duplicate

  /**
   * Unchecked variant, used where the region is the whole component and readComponent has already
   * bounded its size by the buffer length.
   */
  private static byte[] copy(byte[] src, int start, int len) {
    byte[] buf = new byte[len];
    System.arraycopy(src, start, buf, 0, len);
    return buf;
  }
  /**
   * Checked variant for offsets taken from the component's own bytes. For example, with limit 20,
   * start 13 and len 8 the end is 21 > 20, so it throws instead of copying stale buffer bytes.
   */
  private static byte[] copy(byte[] src, int start, int len, int limit) throws Exception {
    if (start < 0 || len < 0 || start + len > limit) {
      throw new Exception("Error reading cap file.");
    }
    return copy(src, start, len);
  }
  /**
   * Returns the byte as 0 to 255, so a stored 0xF0 gives 240 rather than -16. Positions at or past
   * the component size throw.
   */
  private static int u1(int pos, int limit) throws Exception {
    if (pos < 0 || pos >= limit) {
      throw new Exception("Error reading cap file.");
    }
    return _buf[pos] & 0xFF;
  }
  /**
   * The loop is needed because a stream read may return fewer bytes than asked. It returns false
   * if the stream ends early and true once exactly _size bytes are in _buf. A size of -1, which
   * ZipEntry reports when unknown, throws; a size of 0 returns true without touching the buffer.
   */
  private static boolean readComponent(InputStream is, int _size) throws Exception {
    if (_size < 0 || _size > _buf.length) {
      throw new Exception("Error reading cap file.");
    }
    int p_offset = 0;
    int len = 0;
    while (_size > 0) {
      len = is.read(_buf, p_offset, _size);
      if (len < 0) return false;
      p_offset += len;
      _size -= len;
    }
    return true;
  }

  /**
   * These are bit flags that may be combined, e.g. 0x0003 asks for both AIDs and components. The
   * default install order is used unless 0x0004 is set.
   */
  public static final int LOAD_DATA_MODE_GET_AIDS     = 0x0001;
  public static final int LOAD_DATA_MODE_GET_COMP     = 0x0002;
  public static final int LOAD_DATA_MODE_SUN_SEQ      = 0x0004;

  /**
   * get load info (separate servel components from CAP-file). It also can
   * separate interested components in CAP-file. Verification data (SHA and
   * component size total) will be calculated too.
   *
   * when (mode & LOAD_DATA_MODE_GET_AIDS) != 0, the vector starts with:
   *    [0]        AID of package (byte[])
   *    [1]...[n]  applet entries (byte[]: AID length, AID, install method offset)
   *
   * when (mode & LOAD_DATA_MODE_GET_COMP) != 0, the vector ends with:
   *    vRet[vRet.size-3] -- byte[13][], raw data of component indexed by ID_...
   *            index 0 -- null
   *            index 1 -- HEADER.CAP data
   *            index 2 -- DIRECTORY.CAP data
   *            index 3 -- APPLET.CAP data
   *            index 4 -- IMPORT.CAP data
   *            index 5 -- CONSTANTPOOL.CAP data
   *            index 6 -- CLASS.CAP data
   *            index 7 -- METHOD.CAP data
   *            index 8 -- STATICFIELD.CAP data
   *            index 9 -- REFERENCELOCATION.CAP data
   *            index 10 -- EXPORT.CAP data
   *            index 11 -- DESCRIPTOR.CAP data
   *            index 12 -- DEBUG.CAP data
   *    vRet[vRet.size-2] -- byte[], SHA over the components in install order
   *    vRet[vRet.size-1] -- int[1], total size of those components
   *
   * when (mode & LOAD_DATA_MODE_SUN_SEQ) != 0 the SUN install order is used,
   * otherwise the IBM one.
   *
   * @param sDir path of the CAP file
   * @param mode to indicate which data want to be retrieved.
   * @return the required data as show above
   */
  public static Vector getLoadInfo(String sDir, int mode) throws Exception {
    Vector vInfo = new Vector();
    String sName="";
    Enumeration em = null;
    ZipFile zf = new ZipFile(sDir);
    InputStream iStream = null;
    em = zf.entries();
    ZipEntry ze = null;

    byte[][] raws = null;
    if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
      // Thirteen slots let the IDs 1 to 12 index directly, leaving slot 0 unused.
      raws = new byte[13][];
    }
    while (em.hasMoreElements()) {
      ze = null;
      ze = (ZipEntry) em.nextElement();
      iStream = zf.getInputStream(ze);
      sName = ze.getName().toUpperCase();
      // The check runs on the upper-cased name, so these folders are skipped whatever their case.
      if (sName.startsWith("APPLET-INF") || sName.startsWith("META-INF")) {
        continue;
      }

      // components are taken from below a ".../JAVACARD/" folder
      int idx = sName.lastIndexOf("/JAVACARD/");
      // Entries with no JAVACARD folder are skipped. Otherwise the 10 characters of "/JAVACARD/"
      // are cut off, so "PKG/JAVACARD/HEADER.CAP" becomes "HEADER.CAP".
      if (idx<0) continue;
      sName = sName.substring(idx+10);

      // A size that does not fit the buffer, or is unknown, makes readComponent throw before any
      // parsing.
      int size = (int)ze.getSize();
      if (!readComponent(iStream, size)) {
        iStream.close();
        throw new Exception("Error reading cap file.");
      }

      // Check component file name (and get AID)
      if (sName.equalsIgnoreCase(FN_HEADER)) {
        if ((mode & LOAD_DATA_MODE_GET_AIDS) != 0) {
          // The AID length is at byte 12 and the AID starts at byte 13. Inserting at index 0 keeps
          // the package AID first even when the Applet entry was processed earlier.
          int length = u1(12, size);
          vInfo.insertElementAt(copy(_buf, 13, length, size), 0);
        }
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_HEADER] = copy(_buf, 0, size);
        }
      } else if (sName.equalsIgnoreCase(FN_DIRECTORY)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_DIRECTORY] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_APPLET)) {
        if ((mode & LOAD_DATA_MODE_GET_AIDS) != 0) {
          // The applet count is at byte 3 and entries start at byte 4. Each entry is its length
          // byte, the AID and two offset bytes, so an AID of 9 bytes gives a 12-byte entry and the
          // next one starts at 16.
          int offset = 4;
          for (int i=u1(3, size); i>0; i--) {
            byte[] baAID = copy(_buf, offset, u1(offset, size)+1+2, size);
            vInfo.addElement(baAID);
            offset += baAID.length;
          }
        }
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_APPLET] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_IMPORT)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_IMPORT] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_CLASS)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_CLASS] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_METHOD)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_METHOD] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_STATICFIELD)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_STATICFIELD] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_EXPORT)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_EXPORT] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_CONSTANTPOOL)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_CONSTANTPOOL] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_REFERENCELOCATION)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_REFERENCELOCATION] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_DESCRIPTOR)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_DESCRIPTOR] = copy(_buf, 0, size);
        }

      } else if (sName.equalsIgnoreCase(FN_DEBUG)) {
        if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
          raws[ID_DEBUG] = copy(_buf, 0, size);
        }

      } else {
        // Any other file under the JAVACARD folder aborts the whole call.
        iStream.close();
        throw new Exception("Illegal Component Name "+
                            "["+sName+"] in cap file:\""+sDir+"\"");
      }


    }
    // Only the stream of the last entry read is still open here; the zip file is closed with it.
    iStream.close();
    zf.close();

    // components are hashed and counted in install sequence
    int[] INSTALL_ORDER = INSTALL_ORDER_IBM;
    if ((mode & LOAD_DATA_MODE_SUN_SEQ) != 0) {
        INSTALL_ORDER = INSTALL_ORDER_SUN;
    }

    // The raws array, the digest and the size are appended last, in that order, so callers find
    // them at size-3, size-2 and size-1 whatever AIDs precede them.
    if ((mode & LOAD_DATA_MODE_GET_COMP) != 0) {
      vInfo.addElement(raws);
      // "SHA" selects SHA-1 in the standard Java providers. Components missing from the archive
      // are skipped in both the digest and the total.
      MessageDigest md = MessageDigest.getInstance("SHA");
      int size = 0;
      for (int i=0; i<INSTALL_ORDER.length; i++) {
        byte[] raw = raws[INSTALL_ORDER[i]];
        if (raw != null) {
          // For example, with only HEADER of 20 bytes, DIRECTORY of 30 and METHOD of 100 present,
          // the total is 150 and the digest covers those bytes concatenated in table order.
          // Descriptor and Debug bytes stay in raws but are never counted.
          size += raw.length;
          md.update(raw);
        }
      }
      vInfo.addElement(md.digest());
      int[] sz = {size};
      vInfo.addElement(sz);
    }
    return vInfo;
  }



  /**
   * pName is the fallback package name. Entries are matched by file name alone, whatever folder
   * they sit in.
   */
  public CAPInfo(String sDir, String pName) throws Exception {
    String sName="";
    Package_Name = pName;
    Enumeration em = null;
    ZipFile zf = new ZipFile(sDir);
    InputStream iStream = null;
    em = zf.entries();
    ZipEntry ze = null;
    while (em.hasMoreElements()) {
      ze = null;
      ze = (ZipEntry) em.nextElement();
      iStream = zf.getInputStream(ze);
      sName = ze.getName();
      // When the name has no slash, lastIndexOf gives -1 and the whole name is kept.
      sName = sName.substring(sName.lastIndexOf("/")+1);
      int size = (int)ze.getSize();

      if (sName.equalsIgnoreCase(FN_HEADER)) {
        readComponent(iStream, size);

        // Header layout as read here: CAP minor at 7, major at 8, flags at 9, package minor at 10,
        // major at 11, AID length at 12, AID from 13.
        CAP_Minor_Version = (int) _buf[7] & 0xFF;
        CAP_Major_Version = (int) _buf[8] & 0xFF;

        int flag = _buf[9] & 0xFF;

        Package_Minor_Version = (int) _buf[10] & 0xFF;
        Package_Major_Version = (int) _buf[11] & 0xFF;

        int length = u1(12, size);
        Package_AID = copy(_buf, 13, length, size);

        // A name exists only if bytes follow the AID. With size 30 and an 8-byte AID, 21 < 30, so
        // the name length is at byte 21 and the name starts at 22.
        if (13+length<size) {
          Package_Name = new String(copy(_buf, 13+length+1, u1(13+length, size), size));
        }
        // Flag bit 0 marks integer support, bit 1 an Export component and bit 2 applets.
        Support_Integer = ((flag & 1) != 0);
        Has_Export = ((flag & 2) != 0);
        Has_Applet = ((flag & 4) != 0);

      } else if (sName.equalsIgnoreCase(FN_DIRECTORY)) {
        readComponent(iStream, size);
        // Nine two-byte values are taken through Util.getU2 at offsets 11 to 27, stepping by 2.
        Size_ConstantPool = Util.getU2(_buf, 11);
        Size_Class        = Util.getU2(_buf, 13);
        Size_Method       = Util.getU2(_buf, 15);
        Size_StaticField  = Util.getU2(_buf, 17);
        Size_ReferenceLocation    = Util.getU2(_buf, 19);
        Size_Export       = Util.getU2(_buf, 21);
        Size_Descriptor   = Util.getU2(_buf, 23);
        Size_Debug        = Util.getU2(_buf, 25);
        Size_Static       = Util.getU2(_buf, 27);

      } else if (sName.equalsIgnoreCase(FN_APPLET)) {
        readComponent(iStream, size);
        int offset = 4;
        // The count at byte 3 sizes the array; entries are read back to back from byte 4 in the
        // layout given at Applet_List.
        Applet_List = new byte[u1(3, size)][];
        for (int i=0; i<Applet_List.length; i++) {
          int aidLen = u1(offset, size);  // length of applet AID
          // length byte, applet AID, install method offset
          Applet_List[i] = copy(_buf, offset, aidLen+1+2, size);
          offset += Applet_List[i].length;
        }

      } else if (sName.equalsIgnoreCase(FN_IMPORT)) {
        readComponent(iStream, size);
        int offset = 4;
        Import_List = new byte[u1(3, size)][];
        for (int i=0; i<Import_List.length; i++) {
          // The AID length sits at the third byte of each entry, so an entry is 3 bytes plus the
          // AID: a 7-byte AID gives a 10-byte entry, and the next one starts 10 bytes later.
          Import_List[i] = copy(_buf, offset, u1(offset+2, size)+2+1, size);
          offset += Import_List[i].length;
        }

      } else {
        // Components not parsed above are only read, and an early end of stream throws here.
        if (!readComponent(iStream, size)) {
          iStream.close();
          throw new Exception("Error reading cap file.");
        }
      }

      // The component must be copied out now, because the next entry's read overwrites _buf. The
      // manifest is copied too but kept nowhere.
      byte[] raw = copy(_buf, 0, size);

      // Each known component keeps two arrays of equal length: raw_ holds the bytes, and dup_ is
      // the separate array that getRawData refills and returns.
      if (sName.equalsIgnoreCase(FN_HEADER)) {
        raw_Header = raw;
        dup_Header = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_DIRECTORY)) {
        raw_Directory = raw;
        dup_Directory = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_IMPORT)) {
        raw_Import = raw;
        dup_Import = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_APPLET)) {
        raw_Applet = raw;
        dup_Applet= copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_CLASS)) {
        raw_Class = raw;
        dup_Class = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_METHOD)) {
        raw_Method = raw;
        dup_Method = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_STATICFIELD)) {
        raw_StaticField = raw;
        dup_StaticField = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_EXPORT)) {
        raw_Export = raw;
        dup_Export = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_CONSTANTPOOL)) {
        raw_ConstantPool = raw;
        dup_ConstantPool = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_REFERENCELOCATION)) {
        raw_ReferenceLocation = raw;
        dup_ReferenceLocation = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_DESCRIPTOR)) {
        raw_Descriptor = raw;
        dup_Descriptor = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase(FN_DEBUG)) {
        raw_Debug = raw;
        dup_Debug = copy(raw, 0, size);
      } else if (sName.equalsIgnoreCase("MANIFEST.MF")) {
        // manifest is allowed and ignored
      } else {
        // Any file name other than the twelve components and MANIFEST.MF aborts construction.
        iStream.close();
        throw new Exception("Illegal Component Name "+
                            "["+sName+"] in cap file:\""+sDir+"\"");
      }


    }
    // The Export size is counted only through Size_Export; when there is no Export component, one
    // extra byte is added. For example, Class 120, Method 300 and no Export give 120 + 300 + 0 + 1
    // = 421.
    Size_CAP = Size_Class + Size_Method + Size_Export + (Has_Export?0:1);
    iStream.close();
    zf.close();
  }

  /**
   * The hex part is built from the value cast to short, so only its low 16 bits show: 70000
   * appears as 4464 in hex.
   */
  private static final String formatDecimalAndHex(int n) {
    return "" + n + "(" + Util.hex((short) n) + ")";
  }
  /**
   * Every line starts with LP and ends with CRLF. The import and applet lines appear only if those
   * components were parsed.
   */
  public String getDescription(String LP) {
    String s = "";
    s += LP + "CAP Version:      " + CAP_Major_Version + "." + CAP_Minor_Version + "\r\n";
    s += LP + "Package Name:     " + Package_Name + "\r\n";
    s += LP + "Package AID:      " + Util.a2hex(Package_AID) + "\r\n";
    s += LP + "Package Ver:      " + Package_Major_Version + "." + Package_Minor_Version + "\r\n";
    s += LP + "Interger:         " + (Support_Integer ? "Supported" : "Unsupport") + "\r\n";
    s += LP + (Has_Applet ? "Applet Package" : "Library Package") + "\r\n";
    s += LP + "Class Component:  " + formatDecimalAndHex(Size_Class) + " bytes\r\n";
    s += LP + "Method Component: " + formatDecimalAndHex(Size_Method) + " bytes\r\n";
    s += LP + "Export Component: " + formatDecimalAndHex(Size_Export) + " bytes\r\n";
    s += LP + "CAP Loaded Size:  " + formatDecimalAndHex(Size_CAP) + " bytes\r\n";
    s += LP + "Static Image:     " + formatDecimalAndHex(Size_Static) + " bytes\r\n";
    s += LP + "\r\n";
    s += LP + "StaticField Component:       " + formatDecimalAndHex(Size_StaticField) + " bytes\r\n";
    s += LP + "ReferenceLocation Component: " + formatDecimalAndHex(Size_ReferenceLocation) + " bytes\r\n";
    s += LP + "Descriptor Component:        " + formatDecimalAndHex(Size_Descriptor) + " bytes\r\n";
    s += LP + "Debug Component:             " + formatDecimalAndHex(Size_Debug) + " bytes\r\n";
    if (Import_List != null) {

      for (int i=0; i<Import_List.length; i++) {
        // The version is printed as major.minor from entry bytes 1 and 0, and the AID from byte 3
        // for the length given in byte 2.
        s += LP + "  Import PKG: " + i + ". " +
                  Util.a2hex(Import_List[i], 3, (int)Import_List[i][2] & 0xFF) +
                  " v" + Import_List[i][1] + "." + Import_List[i][0] + "\r\n";
      }
    }
    if (Applet_List != null) {

      for (int i=0; i<Applet_List.length; i++) {
        // The AID is taken from byte 1 for the length in byte 0; the install method offset is the
        // two bytes right after the AID.
        s += LP + " Applet Info: " + i + ". " +
                  Util.a2hex(Applet_List[i], 1, (int)Applet_List[i][0] & 0xFF) +
                  " install method offset:" +
                  Util.hex((short)Util.getU2(Applet_List[i], (1+(int)Applet_List[i][0]&0xFF)) )+ "\r\n";
      }
    }
    return s;
  }

  /**
   * Returns null for an unknown ID or for a component absent from the file.
   */
  public byte[] getRawData(int componentID) {
    byte[] os = null;   // original
    byte[] od = null;   // duplicate : these are buffer
    switch (componentID) {
      case ID_HEADER            : os = raw_Header          ;od = dup_Header        ; break;
      case ID_DIRECTORY         : os = raw_Directory       ;od = dup_Directory     ; break;
      case ID_APPLET            : os = raw_Applet          ;od = dup_Applet        ; break;
      case ID_IMPORT            : os = raw_Import          ;od = dup_Import        ; break;
      case ID_CONSTANTPOOL      : os = raw_ConstantPool    ;od = dup_ConstantPool  ; break;
      case ID_CLASS             : os = raw_Class           ;od = dup_Class         ; break;
      case ID_METHOD            : os = raw_Method          ;od = dup_Method        ; break;
      case ID_STATICFIELD       : os = raw_StaticField     ;od = dup_StaticField   ; break;
      case ID_REFERENCELOCATION : os = raw_ReferenceLocation; od = dup_ReferenceLocation; break;
      case ID_EXPORT            : os = raw_Export          ;od = dup_Export        ; break;
      case ID_DESCRIPTOR        : os = raw_Descriptor      ;od = dup_Descriptor    ; break;
      case ID_DEBUG             : os = raw_Debug           ;od = dup_Debug         ; break;
      default                   : return null;
    }
    if (os == null) return null;
    // The stored bytes are copied into the dup_ array, so a caller's edits never reach raw_. The
    // same array is returned on every call for that ID, however, so a later call overwrites what
    // an earlier caller holds.
    System.arraycopy(os, 0, od, 0, os.length);
    return od;
  }

  /**
   * Returns {first parameter, rest}, with rest null when nothing follows. The input is trimmed
   * first.
   */
  private static String[] getFirstPara(String s, String splitter) {
    int ld = splitter.length();
    s = s.trim();
    String[] sa = {null, null};

    // After trim this branch can fire only for a splitter that is not whitespace. For example,
    // splitter "," with ",a" gives "" and "a".
    if (s.startsWith(splitter)) { // space, or start with space
      sa[0] = "";
      sa[1] = s.substring(ld).trim();

    } else if (s.startsWith("\"")) {  // string start with double quote
      // position of the closing double quote
      int idx = s.indexOf("\"", 1);
      // A quoted parameter may contain the splitter, and the quotes are dropped. Without a closing
      // quote the parameter runs to the end; a quote at the end leaves no rest.
      if (idx < 0) idx = s.length();
      sa[0] = s.substring(1, idx);
      sa[1] = (idx+1 < s.length()) ? s.substring(idx+1).trim() : null;

    } else {  // others
      // For example, "L 123.cap" gives "L" and "123.cap", while "DESC" gives "DESC" and null. An
      // empty line gives "" and null.
      int idx = s.indexOf(splitter);
      if (idx<0) {  // no space
        sa[0] = s;
      } else {      // split out first para, and rest of string
        sa[0] = s.substring(0, idx).trim();
        sa[1] = s.substring(idx+ld).trim();
      }
    }

    return sa;
  }
  /**
   * Peels off parameters until the rest is null. "L \"my file.cap\"" first gives "L" and "\"my
   * file.cap\"". The quoted branch then gives "my file.cap", and the closing quote is the last
   * character, so the rest is null and the result is {"L", "my file.cap"}. An empty line yields
   * {""}.
   */
  private static String[] toPara(String s, String splitter) {
    Vector v = new Vector();
    while (true) {
      String[] sa = getFirstPara(s, splitter);
      v.addElement(sa[0]);
      if (sa[1] == null) break;
      s = sa[1];
    }
    String[] ss = new String[v.size()];
    for (int i=0; i<ss.length; i++) {
      ss[i] = (String)v.elementAt(i);
    }
    return ss;
  }

  /**
   * Each input line is split on spaces, and the first word is matched case-insensitively against
   * the commands. The loaded CAPInfo and the last exception persist across commands.
   */
  public static void main(String[] ARGs) {
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    CAPInfo cap = null;
    Exception lastError = null;
    String sCMD = "";
    String capName = "";

    while (true) {
      // After a failed load, cap is null, so the prompt drops the file name.
      if (cap == null) {
        capName = "";
      }
      System.out.print(capName + ">");
      try {
        // At end of input readLine returns null, trim throws, and the catch ends the loop.
        sCMD = br.readLine().trim();
      } catch(Exception ex) {
        ex.printStackTrace();
        break;
      }

      String[] paras = toPara(sCMD, " ");
      if (paras[0].equalsIgnoreCase("X") || paras[0].equalsIgnoreCase("EXIT")) {
        break;

      } else if (paras[0].equalsIgnoreCase("?") ||
                 paras[0].equalsIgnoreCase("H") ||
                 paras[0].equalsIgnoreCase("HELP")) {

        System.out.println("====================");
        System.out.println(" Supported Commands ");
        System.out.println("====================");
        System.out.println("H, HELP      : Show this screen.");
        System.out.println("L, LOAD <cap>: Load CAP file. L 123.cap");
        System.out.println("D, DESC      : Show cap information.");
        System.out.println("M, MESG      : Show last error message.");
        System.out.println("R, READ <id> : Read component data of component, id can be 1-12 or partial name of component. R 2, READ HEAD");
        System.out.println("X, EXIT      : Exit to program.");
        System.out.println("====================");

      } else if (paras[0].equalsIgnoreCase("M") ||
                 paras[0].equalsIgnoreCase("MESG")) {

        if (lastError == null) {
          System.out.println("No error.");
        } else {
          System.out.println("======= Error =======");
          lastError.printStackTrace();
          System.out.println("=====================");
        }

      } else if (paras[0].equalsIgnoreCase("L") ||
                 paras[0].equalsIgnoreCase("LOAD")) {

        if (paras.length != 2) {
          System.out.println("Command format error!");
          System.out.println("L, LOAD <cap>: Load CAP file. L 123.cap");
          continue;
        }
          try {
            // The path serves both as the file to open and as the package name shown when the
            // Header carries none.
            cap = new CAPInfo(paras[1], paras[1]);
            capName = "|"+paras[1]+" |-";
            System.out.println("CAP file is loaded: \"" + cap.Package_Name + "\"");
            lastError = null;
          } catch (Exception ex) {
            // A failed load drops any previously loaded file.
            lastError = ex;
            System.out.println("Error loading CAP file \"" + paras[1] +"\":");
            System.out.println(ex.getMessage());
            cap = null;
          }

      } else if (paras[0].equalsIgnoreCase("D") ||
                 paras[0].equalsIgnoreCase("DESC")) {

        if (cap == null) {
          System.out.println("No CAP file loaded.");
          continue;
        }
        System.out.println("====================");
        System.out.println("   CAP Information  ");
        System.out.println("====================");
        try {
          System.out.println(cap.getDescription("  "));
        } catch (Exception ex) {
          lastError = ex;
          System.out.println("Error parsing CAP file:");
          System.out.println(ex.getMessage());
          continue;
        }
        lastError = null;
        System.out.println("====================");

      } else if (paras[0].equalsIgnoreCase("R") ||
                 paras[0].equalsIgnoreCase("READ")) {

        if (cap == null) {
          System.out.println("No CAP file loaded.");
          continue;
        }
        if (paras.length != 2) {
          System.out.println("Command format error!");
          System.out.println("R, READ <id> : Read component data of component, id can be 1-12 or partial name of component. R 2, READ HEAD");
          continue;
        }
        int id = -1;
        try {
          // Input that is not a number falls through to the name search. Numbers outside 1 to 12
          // are rejected below.
          id = Integer.parseInt(paras[1]); // search using ID#
        } catch (Exception ex) {
          // search using the beginning of the component name
          String pm = paras[1].toUpperCase();
          // The first name in ID order that starts with the input wins. "C" therefore picks
          // CONSTANTPOOL (5) before CLASS (6), and "RE" picks REFERENCELOCATION. With no match, id
          // stays -1.
          for (int i=1; i<COMP_NAMES.length; i++) {
            if (COMP_NAMES[i].startsWith(pm)) {
              id = i;
              break;
            }
          }
        }
        if ( (id<1) || (id>12) ) {
          System.out.println("Command format error!");
          System.out.println("R, READ <id> : Read component data of component, id can be 1-12 or partial name of component. R 2, READ HEAD");
          continue;
        }
        String name = COMP_NAMES[id];
        System.out.println("==============================================");
        // Null here means the component was not in the loaded file, since id is already known to
        // be in range.
        byte[] raw = cap.getRawData(id);
        if (raw == null) {
          System.out.println(" " + name + " Component is not in the CAP file.");
          System.out.println("==============================================");
          continue;
        }
        System.out.println(" " + name + " Component (" + raw.length + " bytes)");
        System.out.println(Util.a2hex_box(" ", raw));
        System.out.println("==============================================");

      } else {
        System.out.println("== Unsupported Command ==");
      }
    }
  }

}
