/*
 * Builds and sends card-management APDUs for CAP files and their applets: INSTALL, LOAD, DELETE,
 * SET STATUS and GET STATUS. It also turns lifecycle bytes into text. The static generators
 * combine CAPInfo.getLoadInfo output with caller parameters into command lists. Some return byte
 * arrays (generateLoadCommands, generateInstallCommand); others return hex strings that addToken
 * may sign and split into chained commands. Instance methods need the ICardManager given to the
 * second constructor, because each exchange writes the command into the manager's shared buffer,
 * calls sendApdu and reads the response back from that same buffer, so every call overwrites
 * earlier results. listCardInfo_Legacy runs several GET STATUS calls, collects records through
 * _pushData into one Vector and formats them with parseListVector.
 */
package com.lanbemex.simgap.apps.lib;

import com.lanbemex.simgap.OnCardApplication;
import com.lanbemex.simgap.ui.UI;
import com.lanbemex.simgap.utils.QCrypto;
import com.lanbemex.simgap.utils.Util;

import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.Vector;

public class GPCommander {
    public GPCommander () {
    }
    /**
     * Encodes an array as a one-byte hex length followed by its hex bytes. Null or empty gives
     * "00", an empty LV field. Example: {A0 00} gives "02A000".
     */
    public static String _LV (byte [] ba) {
        if (ba == null || ba.length == 0)
            return "00";
        return Util.hex((byte) ba.length) + Util.a2hex(ba);
    }
    /**
     * Copies all of src into dist at offset and returns the offset just past it, so calls chain to
     * fill a buffer in order. dist must have room for src.length bytes.
     */
    private static int _append (byte [] src, byte [] dist, int offset) {
        System.arraycopy(src, 0, dist, offset, src.length);
        return offset + src.length;
    }
    /**
     * Bit flags combined into the mode argument of the load generators: split LOAD data at
     * component boundaries, emit INSTALL for load, emit LOAD commands, use the alternate component
     * order, and (generateLoadCommands2 only) include the load file hash.
     */
    public static final int BITMAP_LOAD_BY_COMPONENT = 1;
    public static final int BITMAP_LOAD_ACTION_INSTALL = 2;
    public static final int BITMAP_LOAD_ACTION_LOAD = 4;
    public static final int BITMAP_LOAD_SUN_SEQ = 8;
    public static final int BITMAP_LOAD_WITH_HASH = 16;
    /**
     * Returns a Vector of byte-array APDUs: an optional INSTALL for load, then LOAD blocks of at
     * most width bytes each, header included. A non-null p_Key_DAP adds a DAP block for p_SDAID
     * before the load data. Space parameters equal to SPACE_LIMIT_IGNORE are left out.
     */
    public static Vector generateLoadCommands (String capPath, byte [] p_SDAID, byte [] p_Key_DAP, int p_Non_Volatile_Code_Space, int p_Volatile_Data_Space, int p_Non_Volatile_Data_Space, byte [] p_Key_Token, int mode, int width) throws Exception {
        // Keeps the caller's DAP value, because p_Key_DAP is reassigned below and the LOAD DAP
        // block must use the original.
        byte [] k_DAP = p_Key_DAP;
        int infoMode = CAPInfo.LOAD_DATA_MODE_GET_AIDS | CAPInfo.LOAD_DATA_MODE_GET_COMP;
        int [] INSTALL_ORDER = CAPInfo.INSTALL_ORDER_IBM;
        if ((mode & BITMAP_LOAD_SUN_SEQ) != 0) {
            INSTALL_ORDER = CAPInfo.INSTALL_ORDER_SUN;
            infoMode |= CAPInfo.LOAD_DATA_MODE_SUN_SEQ;
        }
        // The result holds the package AID at index 0. Its last three elements are the
        // per-component byte arrays, a byte array, and an int array whose first entry is the load
        // data size.
        Vector v = CAPInfo.getLoadInfo(capPath, infoMode);
        Vector vr = new Vector();
        // When a DAP value was given, the INSTALL for load field is filled from the load info's
        // second-to-last element instead of the caller's array.
        if (p_Key_DAP != null)
            p_Key_DAP = (byte []) v.elementAt(v.size() - 2);
        // raws is indexed by the values in INSTALL_ORDER; a null entry means that component is
        // absent and is skipped.
        byte [][] raws = (byte [][]) v.elementAt(v.size() - 3);
        int size = ((int []) v.elementAt(v.size() - 1))[0];
        if ((mode & BITMAP_LOAD_ACTION_INSTALL) != 0) {
            byte [] pkg_aid = (byte []) v.elementAt(0);
            String aid = _LV(pkg_aid);
            String sdAidLV = _LV(p_SDAID);
            String keyDapLV = _LV(p_Key_DAP);
            String spaceParams = "";
            // Each limit becomes a tag, length 02 and a two-byte value. Any value other than
            // SPACE_LIMIT_IGNORE is written, SPACE_LIMIT_NONE included.
            if (p_Non_Volatile_Code_Space != SPACE_LIMIT_IGNORE) {
                spaceParams = spaceParams + "C602" + Util.hex((short) p_Non_Volatile_Code_Space);
            }
            if (p_Volatile_Data_Space != SPACE_LIMIT_IGNORE) {
                spaceParams = spaceParams + "C702" + Util.hex((short) p_Volatile_Data_Space);
            }
            if (p_Non_Volatile_Data_Space != SPACE_LIMIT_IGNORE) {
                spaceParams = spaceParams + "C802" + Util.hex((short) p_Non_Volatile_Data_Space);
            }
            // Non-empty limits are wrapped in an EF TLV, then one length byte is put before the
            // whole field. Example: only a code space of 0x1000 gives C6021000, then EF04C6021000,
            // then 06EF04C6021000. With no limits the field is just 00.
            if (spaceParams.length() != 0)
                spaceParams = "EF" + Util.hex((byte) (spaceParams.length() / 2)) + spaceParams;
            spaceParams = Util.hex((byte) (spaceParams.length() / 2)) + spaceParams;
            String tokenLV = _LV(p_Key_Token);
            String apdu = aid + sdAidLV + keyDapLV + spaceParams + tokenLV;
            // Lc is the data length in bytes, which is half the hex string length.
            apdu = "80E60200 " + Util.hex((byte) ( apdu.length() / 2 )) + apdu;
            vr.addElement(Util.hex2ba(apdu));
        }
        if ((mode & BITMAP_LOAD_ACTION_LOAD) != 0) {
            int offset = 0;
            byte [] dap = null;

            // The LOAD stream is an optional E2 DAP block (4F security domain AID, C3 DAP value)
            // followed by the C4 tag and BER length. The C4 value is not copied here; the
            // component arrays are streamed after this header.
            byte [] tl_data = Util.BERTL((byte) 0xc4, size);
            if (p_SDAID != null && k_DAP != null) {
                byte [] tl_s_aid = Util.BERTL((byte) 0x4f, p_SDAID.length);
                byte [] tl_dap_mac = Util.BERTL((byte) 0xc3, k_DAP.length);
                byte [] tl_dap = Util.BERTL((byte) 0xe2, tl_s_aid.length + p_SDAID.length + tl_dap_mac.length + k_DAP.length);
                dap = new byte [tl_dap.length + tl_s_aid.length + p_SDAID.length + tl_dap_mac.length + k_DAP.length + tl_data.length];
                offset = _append(tl_dap, dap, offset);
                offset = _append(tl_s_aid, dap, offset);
                offset = _append(p_SDAID, dap, offset);
                offset = _append(tl_dap_mac, dap, offset);
                offset = _append(k_DAP, dap, offset);
            }
            else 
                dap = new byte[tl_data.length];
            // offset is 0 when there is no DAP block, so the C4 header then fills the whole
            // buffer.
            _append(tl_data, dap, offset);

            int idx = -1;
            int block_no = 0;
            offset = 0;
        
            // t is a reusable APDU template: CLA 80, INS E8, P1/P2 block number, Lc, and data from
            // index 5. len is how many bytes the current buffer may still add, and pt is where
            // they go.
            byte [] t = new byte[width];
            t[0] = (byte) 0x80;
            t[1] = (byte) 0xe8;
            byte [] buf = dap;
            int len = width - 5;
            int pt = 5;
        
            // Streams the header buffer, then each present component in INSTALL_ORDER, cutting an
            // APDU every width-5 data bytes. Example: width 250 and a 600-byte stream with no
            // component break give blocks of 245, 245 and 110 bytes.
            while (true) {
                // The rest of the current buffer fits in this APDU, so it is copied and the loop
                // moves to the next present component.
                if (len + offset >= buf.length) {
                    len = buf.length - offset;
                    System.arraycopy(buf, offset, t, pt, len);
                    while (true) {
                        // With no component left, the final block gets 0x80 in P1 (block_no |
                        // 0x8000 written over P1/P2) and its Lc set. It is trimmed to its real
                        // length before the Vector is returned.
                        if (++idx >= INSTALL_ORDER.length) {
                            Util.setU2(block_no | 0x8000, t, 2);
                            t[4] = (byte) (pt + len - 5);
                            byte [] te = new byte [pt + len];
                            System.arraycopy(t, 0, te, 0, te.length);
                            vr.addElement(te);
                            return vr;
                        }
                        if (raws[INSTALL_ORDER[idx]] != null)
                            break ;
                    }
                    buf = raws[INSTALL_ORDER[idx]];
                    // In by-component mode the partly filled block is sent now, so each component
                    // starts a new LOAD. Otherwise the next component continues in the same APDU
                    // after pt, with len cut to the room left.
                    if ((mode & BITMAP_LOAD_BY_COMPONENT) != 0) {
                        Util.setU2(block_no ++, t, 2);
                        t[4] = (byte) (pt + len - 5);
                        byte [] te = new byte [pt + len];
                        System.arraycopy(t, 0, te, 0, te.length);
                        vr.addElement(te);
                        offset = 0;
                        len = width - 5;
                        pt = 5;
                    } else {
                        pt += len;
                        len = width - pt;
                        offset = 0;
                    }
                } else {
                    // The buffer overflows this APDU, so the APDU is filled completely. A copy is
                    // emitted, since t is reused, and streaming continues from the next offset
                    // with the next block number.
                    System.arraycopy(buf, offset, t, pt, len);
                    Util.setU2(block_no ++, t, 2);
                    t[4] = (byte) (pt + len - 5);
                    vr.addElement(t.clone());
                    offset += len;
                    len = width - 5;
                    pt = 5;
                }
            }
        }
        return vr;
    }

    /**
     * Fixed 15-byte prefix placed between the padding and the 20-byte SHA-1 hash in the signature
     * block.
     */
    public static final byte [] HASHID_SHA = 
        {
            (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09,
            (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x0e,
            (byte) 0x03, (byte) 0x02, (byte) 0x1a, (byte) 0x05,
            (byte) 0x00, (byte) 0x04, (byte) 0x14
        };
    /**
     * Signs data with raw RSA. It builds a block of modulus length as 00 01, FF padding, 00,
     * HASHID_SHA, then the SHA-1 hash, and raises it to prv[1] modulo prv[0]. The result is
     * returned as exactly the modulus length.
     */
    public static byte [] Sign_RSA_PKCS1_SHA (byte [] data, byte [][] prv) throws Exception {
        byte [] hash = QCrypto.md("SHA-1", data);
        int size = prv[0].length;
        if (prv.length == 5)
            size <<= 1;
        byte [] m = new byte[size];
        m[0] = 0;
        m[1] = 1;
        int i;
        // The padding stops where the zero byte, the 15-byte prefix and the 20-byte hash still
        // fit. Example: a 128-byte modulus gets FF at 2..90, 00 at 91, the prefix at 92..106 and
        // the hash at 107..127.
        for (i = 2; i < size - 21 - HASHID_SHA.length; i ++)
            m[i] = (byte) 0xff;
        m[i++] = 0;
        System.arraycopy(HASHID_SHA, 0, m, i, HASHID_SHA.length);
        System.arraycopy(hash, 0, m, size - 20, 20);
        if (prv.length == 5) {
            return null;
        }
        BigInteger M = new BigInteger(1, prv[0]);
        BigInteger D = new BigInteger(1, prv[1]); 
        BigInteger T = new BigInteger(1, m); 
        BigInteger C = T.modPow(D, M);
        // BigInteger.toByteArray may add a leading sign byte or drop leading zero bytes, so the
        // result is normalised to size bytes below, reusing m as the output.
        data = C.toByteArray();
        if (data.length == size)
            return data;
        
        int pos = 0;
        // A shorter result gets zero bytes written before it; a longer one has its leading bytes
        // dropped.
        if (data.length < size) {
            i = 0;
            while (i + data.length < size) m[i++] = 0;
            size = data.length;
        }
        else {
            i = 0;
            pos = data.length - size;
        }
        System.arraycopy(data, pos, m, i, size);
        return m;
    }

    /**
     * Appends a token LV to a hex command whose first four characters are CLA and INS, followed by
     * P1, P2, Lc and data, and returns one or more hex commands. Without a key it adds an empty
     * token (00) and raises Lc by one. With a key it signs P1 P2 Lc data and adds the signature
     * with a BER length.
     */
    public static Vector addToken (String cmd, byte [][] prv, int width) throws Exception {
        Vector v = new Vector();
        // dat holds P1, P2, Lc and the data; dat[2] is Lc.
        byte [] dat = Util.hex2ba(cmd.substring(4));
        if (prv == null) {
            dat[2] ++;
            cmd = cmd.substring(0, 8) + Util.hex(dat[2]) + cmd.substring(10) + "00";
            v.addElement(cmd);
            return v;
        }
        byte [] token = Sign_RSA_PKCS1_SHA(dat, prv);
        // size is the full APDU length: CLA and INS, dat, the length bytes and the token.
        int size = 2 + dat.length + token.length;
        byte [] L = null;
        // BER length: one byte up to 0x7F, 81 xx up to 0xFF, otherwise 82 and two bytes.
        if (token.length > 0xff)
            L = new byte[] {(byte) 0x82, (byte) (token.length >> 8), (byte) token.length}; 
        else if (token.length > 0x7f)
            L = new byte[] {(byte) 0x81, (byte) token.length};
        else
            L = new byte[] {(byte) token.length};
        size += L.length;
        String cla_ins = cmd.substring(0, 4);
        // Fits in one command, so Lc grows by the appended bytes.
        if (size <= width) {
            dat[2] = (byte) ((dat[2] & 255) + token.length + L.length);
            v.addElement(cla_ins + Util.a2hex(dat) + Util.a2hex(L) + Util.a2hex(token));
        } else {
            // Too long, so the data after Lc plus the token is split across commands, and every
            // command but the last has bit 0x80 of P1 set. Example: width 100 and 150 data bytes
            // give a 95-byte command with that bit and a 55-byte one without.
            byte [] head = Util.hex2ba(cmd.substring(0, 8));
            head[2] |= (byte) 0xffffff80;
            String data = cmd.substring(10) + Util.a2hex(L) + Util.a2hex(token);
            // From here size counts data bytes only, without the five header bytes.
            size -= 5; 
            int len = width - 5;
            while (size > 0) {
                if (size + 5 <= width) {
                    head[2] &= (byte) 0x7f;
                    len = size;
                }
                cmd = Util.a2hex(head) + Util.hex((byte) len) + data.substring(0, len * 2);
                data = data.substring(len * 2);
                size -= len;
                v.addElement(cmd);
            }
        }
        return v;
    }
    /**
     * Turns a Vector of hex strings into byte arrays in the same order. Sign_RSA_PKCS1_SHA uses
     * element 0 as the modulus and element 1 as the exponent. Null or empty input gives null,
     * which makes addToken add an empty token.
     */
    public static byte [][] getPrv (Vector inf) {
        if (inf == null || inf.size() == 0)
            return null;
        byte [][] r = new byte[inf.size()][];
        for (int i = 0; i < inf.size(); i ++)
            r[i] = Util.hex2ba((String) inf.elementAt(i));
        return r;
    }
    /**
     * Cuts data into LOAD hex commands of at most width-5 data bytes, numbering P2 from block_no
     * (only its low byte is written). It returns the next block number. Only the final chunk of a
     * call with last true gets P1 80. Empty data emits nothing and returns block_no unchanged.
     */
    private static int _addLoad (Vector v, int block_no, byte [] data, int width, boolean last) {
        int len = width - 5;
        int offset = 0;
        while (offset < data.length) {
            String cmd = "80E800";
            if (offset + len >= data.length) {
                len = data.length - offset;
                if (last) 
                    cmd = "80E880";
            }
            cmd = cmd + Util.hex((byte) block_no) + Util.hex((byte) len) + Util.a2hex(data, offset, len);
            block_no ++;
            offset += len;
            v.addElement(cmd);
        }
        return block_no;
    }
    /**
     * Hex-string form of generateLoadCommands. Its INSTALL for load may carry the 20-byte load
     * file hash and a signed token, and its LOAD stream may hold several DAP blocks, each signed
     * over that hash. p_DAP_Info alternates a security domain AID hex string and a Vector of key
     * hex strings.
     */
    public static Vector generateLoadCommands2 (String capPath, byte [] p_SDAID, Vector p_DAP_Info, int p_Non_Volatile_Code_Space, int p_Volatile_Data_Space, int p_Non_Volatile_Data_Space, Vector p_Token_Info, int mode, int width) throws Exception {
        // The hash is copied from the load info only when DAP blocks are requested or
        // BITMAP_LOAD_WITH_HASH is set; otherwise the hash field is an empty LV.
        byte [] h_Data = p_DAP_Info == null && (mode & BITMAP_LOAD_WITH_HASH) == 0 ? null : new byte [20];
        int infoMode = CAPInfo.LOAD_DATA_MODE_GET_AIDS | CAPInfo.LOAD_DATA_MODE_GET_COMP;
        int [] INSTALL_ORDER = CAPInfo.INSTALL_ORDER_IBM;
        if ((mode & BITMAP_LOAD_SUN_SEQ) != 0) {
            INSTALL_ORDER = CAPInfo.INSTALL_ORDER_SUN;
            infoMode |= CAPInfo.LOAD_DATA_MODE_SUN_SEQ;
        }
        Vector v = CAPInfo.getLoadInfo(capPath, infoMode);
        Vector vr = new Vector();
        byte [][] raws = (byte [][]) v.elementAt(v.size() - 3);
        int size = ((int []) v.elementAt(v.size() - 1))[0];
        if (h_Data != null) {
            System.arraycopy((byte []) v.elementAt(v.size() - 2), 0, h_Data, 0, 20);
        }
        if ((mode & BITMAP_LOAD_ACTION_INSTALL) != 0) {
            byte [] pkg_aid = (byte []) v.elementAt(0);
            String aid = _LV(pkg_aid);
            String sdAidLV = _LV(p_SDAID);
            String hDataLV = _LV(h_Data);
            String spaceParams = "";
            if (p_Non_Volatile_Code_Space != SPACE_LIMIT_IGNORE) {
                spaceParams = spaceParams + "C602" + Util.hex((short) p_Non_Volatile_Code_Space);
            }
            if (p_Volatile_Data_Space != SPACE_LIMIT_IGNORE) {
                spaceParams = spaceParams + "C702" + Util.hex((short) p_Volatile_Data_Space);
            }
            if (p_Non_Volatile_Data_Space != SPACE_LIMIT_IGNORE) {
                spaceParams = spaceParams + "C802" + Util.hex((short) p_Non_Volatile_Data_Space);
            }
            if (spaceParams.length() != 0)
                spaceParams = "EF" + Util.hex((byte) (spaceParams.length() / 2)) + spaceParams;
            spaceParams = Util.hex((byte) (spaceParams.length() / 2)) + spaceParams;
            String apdu = aid + sdAidLV + hDataLV + spaceParams;
            apdu = "80E60200" + Util.hex((byte) ( apdu.length() / 2 )) + apdu;
            // vr is replaced by addToken's result, so the INSTALL for load comes first, possibly
            // as several chained commands.
            vr = addToken(apdu, getPrv(p_Token_Info), width);
        }
        if ((mode & BITMAP_LOAD_ACTION_LOAD) != 0) {
            Util.Segment sLoad = new Util.Segment();
            int idx;
            int block_no = 0;
            if (p_DAP_Info != null)
                for (idx = 0; idx < p_DAP_Info.size(); idx ++) {
                    Util.Segment sDB = new Util.Segment();
                    sDB.addBERTLV((byte) 0x4f, Util.hex2ba((String) p_DAP_Info.elementAt(idx ++)));
                    sDB.addBERTLV((byte) 0xc3, Sign_RSA_PKCS1_SHA(h_Data, getPrv((Vector) p_DAP_Info.elementAt(idx))));
                    byte [] dap = sDB.getBERTLV((byte) 0xe2);
                    // In by-component mode each DAP block becomes its own run of LOAD commands;
                    // otherwise the blocks are collected ahead of the C4 data.
                    if ((mode & BITMAP_LOAD_BY_COMPONENT) != 0) {
                        block_no = _addLoad(vr, block_no, dap, width, false);
                    } else
                        sLoad.add(dap);
                }
            idx = -1;
            // last_idx is moved back to the last present component, so that component's final
            // chunk can be flagged as the last block.
            int last_idx = INSTALL_ORDER.length - 1;
            boolean first_block = true;
            while (raws[INSTALL_ORDER[last_idx]] == null) last_idx --;

            Util.Segment sData = new Util.Segment();
            for (idx = 0; idx <= last_idx; idx ++) {
                if (raws[INSTALL_ORDER[idx]] == null)
                    continue ;
                byte [] buf = raws[INSTALL_ORDER[idx]];
                if ((mode & BITMAP_LOAD_BY_COMPONENT) != 0) {
                    // The first present component is prefixed with the C4 tag and the BER length
                    // of the whole load data. Example: size 300 gives C4 82 01 2C before the
                    // component bytes. The last length byte always goes just before the copied
                    // component.
                    if (first_block) {
                        first_block = false;
                        if (size > 0xffff) {
                            buf = new byte[5 + buf.length];
                            buf[1] = (byte) 0x83;
                            buf[2] = (byte) (size >> 16);
                            buf[3] = (byte) (size >> 8);
                        } else if (size > 0xff) {
                            buf = new byte[4 + buf.length];
                            buf[1] = (byte) 0x82;
                            buf[2] = (byte) (size >> 8);
                        } else if (size > 0x7f) {
                            buf = new byte[3 + buf.length];
                            buf[1] = (byte) 0x81;
                        } else 
                            buf = new byte[2 + buf.length];
                        buf[0] = (byte) 0xc4;
                        buf[buf.length - raws[INSTALL_ORDER[idx]].length - 1] = (byte) size;
                        System.arraycopy(raws[INSTALL_ORDER[idx]], 0, buf, buf.length - raws[INSTALL_ORDER[idx]].length, raws[INSTALL_ORDER[idx]].length);
                    }
                    // Only the last present component's final chunk gets P1 80.
                    block_no = _addLoad(vr, block_no, buf, width, idx == last_idx);
                }
                else
                    sData.add(buf);
            }
            // Otherwise all components are joined under one C4 TLV after any DAP blocks and sent
            // as a single LOAD run ending with P1 80.
            if ((mode & BITMAP_LOAD_BY_COMPONENT) == 0) {
                sLoad.addBERTLV((byte) 0xc4, sData);
                block_no = _addLoad(vr, block_no, sLoad.getData(), width, true);
            }
        }
        return vr;
    }
    /**
     * Flags for the install generators. Without INSTALL only make selectable is issued (P1 08);
     * with INSTALL, P1 is 04, or 0C when MAKESELECTABLE is also set.
     */
    public static final int BITMAP_INSTALL_INSTALL = 1;
    public static final int BITMAP_INSTALL_MAKESELECTABLE = 2;
    /**
     * Builds one INSTALL APDU as bytes. The install forms carry package, class and instance AID
     * LVs, a one-byte privilege field, a parameter field and a token LV. Make selectable leaves
     * both AIDs empty (0000) and the parameter field as 00.
     */
    public static byte [] generateInstallCommand (
            byte [] package_aid, byte [] class_aid, byte [] instance_aid,
            int privileges, byte [] tlv_custom_install_param, byte [] tlv_custom_system_param, 
            byte [] custom_application_param, int p_Volatile_Data_Space, int p_Non_Volatile_Data_Space,
            byte [] p_Key_Token, int mode
            ) {
        String cmd = _LV(instance_aid) + "01" + Util.hex((byte) privileges);
        String param = "";
        String head = null;
        
        if ((mode & BITMAP_INSTALL_INSTALL) == 0) {
            head = "80E6080000";
            cmd = "0000" + cmd;
        } else {
            if ((mode & BITMAP_INSTALL_MAKESELECTABLE) == 0)
                head = "80E6040000";
            else
                head = "80E60C0000";
            cmd = _LV(package_aid) + _LV(class_aid) + cmd;
            // Custom system parameters and the two data limits go inside an EF TLV, which is left
            // out when all of them are absent.
            if (tlv_custom_system_param != null)
                param = param + Util.a2hex(tlv_custom_system_param);
            if (p_Volatile_Data_Space != SPACE_LIMIT_IGNORE) {
                param = param + "C702" + Util.hex((short) p_Volatile_Data_Space);
            }
            if (p_Non_Volatile_Data_Space != SPACE_LIMIT_IGNORE) {
                param = param + "C802" + Util.hex((short) p_Non_Volatile_Data_Space);
            }
            if (param.length() != 0)
                param = "EF" + Util.hex((byte) (param.length() / 2)) + param;
            // In install mode the C9 TLV is always present, as C900 when custom_application_param
            // is null or empty. Custom install parameters are appended raw after the EF block.
            param = "C9" + _LV(custom_application_param) + param;
            if (tlv_custom_install_param != null)
                param = param + Util.a2hex(tlv_custom_install_param);
        }
        cmd = cmd + Util.hex((byte) (param.length() / 2)) + param;
        cmd = cmd + _LV(p_Key_Token);
        byte [] ret = Util.hex2ba(head + cmd);
        // The head carries a placeholder Lc, overwritten here with the byte count after the
        // five-byte header.
        ret[4] = (byte) (ret.length - 5);
        return ret;
    }
    /**
     * Like generateInstallCommand, but privileges is an LV of any length and the token is added by
     * addToken. The result is a Vector of hex strings, chained when longer than width.
     */
    public static Vector generateInstallCommand2 (
            byte [] package_aid, byte [] class_aid, byte [] instance_aid,
            byte [] privileges, byte [] tlv_custom_install_param, byte [] tlv_custom_system_param, 
            byte [] custom_application_param, int p_Volatile_Data_Space, int p_Non_Volatile_Data_Space,
            Vector p_Token_Info, int mode, int width
            ) throws Exception {
        String cmd = _LV(instance_aid) + _LV(privileges);
        String param = "";
        String head = null;
        if ((mode & BITMAP_INSTALL_INSTALL) == 0) {
            head = "80E60800";
            cmd = "0000" + cmd;
        } else {
            if ((mode & BITMAP_INSTALL_MAKESELECTABLE) == 0)
                head = "80E60400";
            else
                head = "80E60C00";
            cmd = _LV(package_aid) + _LV(class_aid) + cmd;
            if (tlv_custom_system_param != null)
                param = param + Util.a2hex(tlv_custom_system_param);
            if (p_Volatile_Data_Space != SPACE_LIMIT_IGNORE) {
                param = param + "C702" + Util.hex((short) p_Volatile_Data_Space);
            }
            if (p_Non_Volatile_Data_Space != SPACE_LIMIT_IGNORE) {
                param = param + "C802" + Util.hex((short) p_Non_Volatile_Data_Space);
            }
            if (param.length() != 0)
                param = "EF" + Util.hex((byte) (param.length() / 2)) + param;
            param = "C9" + _LV(custom_application_param) + param;
            if (tlv_custom_install_param != null)
                param = param + Util.a2hex(tlv_custom_install_param);
        }
        cmd = cmd + Util.hex((byte) (param.length() / 2)) + param;
        // Lc is set from the hex length here because addToken reads and updates it at character 8.
        cmd = head + Util.hex((byte) (cmd.length() / 2)) + cmd;
        return addToken(cmd, getPrv(p_Token_Info), width);
    }
    /**
     * P2 values for DELETE, and P1 values and bits for SET STATUS.
     */
    public static final int MODE_DELETE_ALL_RELATED = 0x80;
    public static final int MODE_DELETE_SINGLE = 0x00;
    public static final int MODE_SETSTATUS_ISD = 0x80;
    public static final int MODE_SETSTATUS_APPICATION = 0x40;
    public static final int BITMAP_SETSTATUS_LOCK = 0x80;
    public static final int BITMAP_SETSTATUS_UNLOCK = 0;
    /**
     * Builds SET STATUS: 80 F0, P1 = mode, P2 = lifecycle, with the AID as data and its length as
     * Lc.
     */
    public static byte [] generateSetStatusCommand (byte [] aid, int mode, int lifecycle) {
        byte [] data = new byte [5 + aid.length];
        System.arraycopy(aid, 0, data, 5, aid.length);
        data[0] = (byte) 0x80;
        data[1] = (byte) 0xf0;
        data[2] = (byte) mode;
        data[3] = (byte) lifecycle;
        data[4] = (byte) aid.length;
        return data;
    }
    /**
     * Builds DELETE: 80 E4 00 with P2 = mode, and the AID as data behind a 4F tag and length byte,
     * so Lc is the AID length plus two.
     */
    public static byte [] generateDeleteCommand (byte [] aid, int mode) {
        byte [] data = new byte [7 + aid.length];
        System.arraycopy(aid, 0, data, 7, aid.length);
        data[0] = (byte) 0x80;
        data[1] = (byte) 0xe4;
        data[2] = (byte) 0;
        data[3] = (byte) mode;
        data[4] = (byte) (aid.length + 2);
        data[5] = (byte) 0x4f;
        data[6] = (byte) aid.length;
        return data;
    }

    public static final int LIFECYCLE_PACKAGE_LOADED = 0x01;
    public static final int LIFECYCLE_ISD_OP_READY = 0x01;
    public static final int LIFECYCLE_ISD_INITIALIZED = 0x07;
    public static final int LIFECYCLE_ISD_SECURED = 0x0f;
    public static final int LIFECYCLE_ISD_CARD_LOCKED = 0x7f;
    public static final int LIFECYCLE_ISD_TERMINATED = 0xff;
    public static final int LIFECYCLE_SD_PERSONALIZED = 0x0f;
    public static final int LIFECYCLE_APPLICATION_INSTALLED = 0x03;
    public static final int LIFECYCLE_APPLICATION_BITMAP_SELECTABLE = 0x07;
    public static final int LIFECYCLE_APPLICATION_BITMAP_LOCKED = 0x83;

    public static final int BITMAP_PRIVILEGE_SECURITY_DOMAIN = 0x80;
    public static final int BITMAP_PRIVILEGE_DAP_VERIFICATION = 0x40;
    public static final int BITMAP_PRIVILEGE_DELEGATED_MANAGEMENT = 0x20;
    public static final int BITMAP_PRIVILEGE_LOCK_CARD = 0x10;
    public static final int BITMAP_PRIVILEGE_TERMINATE_CARD = 0x08;
    public static final int BITMAP_PRIVILEGE_DEFAULT_SELECTED = 0x04;
    public static final int BITMAP_PRIVILEGE_CVM_MANAGEMENT = 0x02;
    public static final int BITMAP_PRIVILEGE_MANDATE_DAP = 0x01;
    public static final int PRIVILEGE_NORMAL = 0;
    /**
     * Formats a card lifecycle byte as hex plus a name; values not listed end in UNKNOWN. The &
     * 255 lets 0xFF match case 0xff.
     */
    public static String cardLifecycle (byte lc) {
        switch (((int) lc) & 255) {
            case 0x01:
                return "01 OP_READY";
            case 0x07:
                return "07 INITIALIZED";
            case 0x0f:
                return "0F SECURED";
            case 0x7f:
                return "7F CARD_LOCKED";
            case 0xff:
                return "FF TERMINATED";
        }
        return Util.hex(lc) + " UNKNOWN";
    }
    public static String packageLifecycle (byte lc) {
        if (lc == 0x01)
            return "01 LOADED";
        return Util.hex(lc) + " UNKNOWN";
    }
    /**
     * Values 03, 07, 83 and 87 are matched first; other values are read by bits, with 0x80 marking
     * locked and the low three bits all set marking customized. Example: 0x0F masks to 0x07 and
     * prints CUSTOMIZED; 0x8F masks to 0x87 and prints (L)CUSTOMIZED.
     */
    public static String appLifecycle (byte lc) {
        switch (((int) lc) & 255) {
            case 3:
                return "03 INSTALLED";
            case 7:
                return "07 SELECTABLE";
            case 131:
                return "83 (L)INSTALLED";
            case 135:
                return "87 (L)SELECTABLE";
        }
        if ((lc & 0x87) == 0x07)
            return Util.hex(lc) + " CUSTOMIZED";
        if ((lc & 0x87) == 0x87)
            return Util.hex(lc) + " (L)CUSTOMIZED";
        return Util.hex(lc) + " UNKNOWN";
    }
    public static String sdLifecycle (byte lc) {
        switch (((int) lc) & 255) {
            case 3:
                return "03 INSTALLED";
            case 7:
                return "07 SELECTABLE";
            case 15:
                return "0F PERSONALIZED";
            case 131:
                return "83 (L)INSTALLED";
            case 135:
                return "87 (L)SELECTABLE";
            case 143:
                return "8F (L)PERSONALIZED";
        }
        return Util.hex(lc) + " UNKNOWN";
    }
    
    
    //**************************************************************************
    //                             Utilities for APDU Layer
    //**************************************************************************
    public interface ICardManager {
        /**
         * Shared buffer: commands are written into it, and the response is read back from it after
         * sendApdu.
         */
        public byte [] getApduBuffer (); 
        /**
         * Called with the command length; returns the response length, with the two status-word
         * bytes at its end. Callers here treat values below 2 or above 258 as error codes.
         */
        public int sendApdu (int le);
    };
    /**
     * Null when the no-argument constructor is used, and every instance method dereferences it.
     */
    private ICardManager cardManager = null;
    public GPCommander (ICardManager manager) {
        cardManager = manager;
    }
    /**
     * Only SPACE_LIMIT_IGNORE is checked by the generators; it leaves the limit tag out of the
     * command.
     */
    public static final int SPACE_LIMIT_NONE = -1;
    public static final int SPACE_LIMIT_IGNORE = -2;
    /**
     * Converts a CAP file into INSTALL for load and LOAD commands, using the alternate component
     * order, no DAP, no space limits and 250-byte APDUs, then sends them. Conversion failure or a
     * command shorter than five bytes returns RES_ERR_INVALID_PARAMETER.
     */
    public int downloadFromFile (String pathCap, byte [] sdAID, UI.IUIEntity uiEntity) {
        int mode = BITMAP_LOAD_ACTION_INSTALL | BITMAP_LOAD_ACTION_LOAD | BITMAP_LOAD_SUN_SEQ;
        byte [][] cmds = null;
        try {
            Vector v = GPCommander.generateLoadCommands(pathCap, sdAID, null, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, null, mode, 250);
            cmds = new byte[v.size()][];
            for (int i = 0; i < v.size(); i ++) 
                if ((cmds[i] = (byte []) v.elementAt(i)).length < 5) 
                    return OnCardApplication.RES_ERR_INVALID_PARAMETER;
        } catch (Exception e) {
            System.err.println("Error when converting CAP to LOAD commands: " + Util.getStackTrace(e));
            return OnCardApplication.RES_ERR_INVALID_PARAMETER;
        }
        if (cmds == null || cmds.length == 0)  {
            System.err.println("Cannot convert CAP to LOAD commands.");
            return OnCardApplication.RES_ERR_INVALID_PARAMETER;
        }
        return downloadFromCommandList(cmds, uiEntity);
    }
    
    /**
     * Sends each non-empty command in order and stops at the first failure. It returns 0 on
     * success, or the raw sendApdu value when outside 2..258. A status word other than 9000 gives
     * RES_FLAG_CARD_ERROR with that word. An INSTALL for load, DELETE or LOAD whose response is
     * not exactly 00 and a status word gives RES_ERR_INVALID_PARAMETER.
     */
    public int executeGPCommandList (byte [][] cmds, UI.IUIEntity uiEntity) {
        byte [] _apdu = cardManager.getApduBuffer();
        for (int i = 0; i < cmds.length; i ++) {
            if (cmds[i] == null || cmds[i].length == 0)
                continue ;
            int x = cmds[i].length;
            System.arraycopy(cmds[i], 0, _apdu, 0, x);
            int type = 0;
            // The 0xF8FF mask clears the low three bits of CLA, so 0x84 and similar classes match
            // 0x80. INSTALL counts only with P1P2 0200, and then falls through to the other cases.
            switch (Util.getU2(_apdu, 0) & 0xf8ff) {
                    case 0x80e6:
                        if (Util.getU2(_apdu, 2) != 0x0200)
                            break ;
                    case 0x80e4:
                    case 0x80e8: 
                        type = 1; // INSTALL [for load], DELETE or LOAD
                        break ;
            }
            x = cardManager.sendApdu(x);
            // Progress is reported after each send, before the response is checked; skipped
            // entries report nothing.
            if (uiEntity != null)
                uiEntity.task(UI.IUIEntity.TASK_ID_CMD_PROGRESS, i + 1, cmds.length);
            if (x < 2 || x > 258)
                return x;
            int sw = Util.getU2(_apdu, x - 2);
            if (sw != 0x9000)
                return OnCardApplication.RES_FLAG_CARD_ERROR | sw;
            if (type == 1 && (x != 3 || _apdu[0] != 0))
                return OnCardApplication.RES_ERR_INVALID_PARAMETER;
        }
        return 0;
    }
    /**
     * Expects the first non-empty command to be an INSTALL for load, with the package AID length
     * at byte 5 and the AID from byte 6. When all commands succeed it copies that AID to the start
     * of the APDU buffer and returns its length; otherwise it returns executeGPCommandList's
     * error.
     */
    public int downloadFromCommandList (byte [][] installForLoad_Loads, UI.IUIEntity uiEntity) {
        int i = 0;
        for (i = 0; i < installForLoad_Loads.length && (installForLoad_Loads[i] == null || installForLoad_Loads[i].length == 0); i ++);
        int aidLen = (int) installForLoad_Loads[i][5] & 255;
        byte [] _apdu = cardManager.getApduBuffer();
        // The AID is read from the command array before sending and written to the buffer only
        // afterwards, because each response overwrites the buffer.
        String aid = Util.a2hex(installForLoad_Loads[i], 6, aidLen);
        i = executeGPCommandList(installForLoad_Loads, uiEntity);
        
        if (i != 0)
            return i;
        Util.fetchBytes(Util.hex2ba(aid), _apdu);
        return aidLen;
    }
    /**
     * Repeats GET STATUS with P1 10 and the 4F00 filter, first with P2 02, then with P2 03 while
     * the card answers 6310, joining the response data as hex. A transport error or any other
     * status word gives null.
     */
    private String _listCardInfo () {
        String msg = "";
        String occ = "02";
        int x;
        byte [] _apdu = cardManager.getApduBuffer();
        while (true) {
            x = Util.fetchBytes("80F210" + occ + "024F00", _apdu);
            x = cardManager.sendApdu(x);
            if (x < 2 || x > 258) {
                System.err.println("Error code " + Util.hex(x) + " of list card info.");
                return null;
            }
            int sw = Util.getU2(_apdu, x - 2);
            if (sw == 0x9000 || sw == 0x6310) {
                msg = msg + Util.a2hex(_apdu, 0, x - 2);
                if (sw == 0x9000)
                    break ;
                occ = "03";
                continue;
            }
            System.err.println("GET DATA FAIL, SW=" + Util.hex(sw) + ".");
            return null;
        }
        return msg;
    }
    /**
     * Sends a hex command. sw[0] is both an input, one extra status word to accept besides 9000,
     * and an output, the status word received. Returns the response length including the status
     * word, 0 for 6A88, or -1 on failure.
     */
    private int _exec (String cmd, int [] sw) {
        int x;
        byte [] _apdu = cardManager.getApduBuffer();
        x = Util.fetchBytes(cmd, _apdu);
        int acceptableSW = sw[0];
        x = cardManager.sendApdu(x);
        if (x < 2 || x > 258) {
            System.err.println("Error code " + Util.hex(x) + " of list card info.");
            return -1;
        }
        sw[0] = Util.getU2(_apdu, x - 2);
        if (sw[0] == 0x6a88)
            return 0;
        if (sw[0] != 0x9000 && sw[0] != acceptableSW) {
            System.err.println("GET DATA FAIL, SW=" + Util.hex((short) sw[0]) + ".");
            return -1;
        }
        return x;
    }
    /**
     * Tells _pushData which record layout comes next. It returns 0 in mode 0 (lifecycle and
     * privileges only), 1 for a load file header that adds a module count, and -2 for a bare
     * module AID. The next record is a header once the last group holds as many modules as its
     * header's count byte.
     */
    private int _checkPackage (Vector v, int mode) {
        cardManager.getApduBuffer();
        if (mode == 0)
            return 0;
        Object o = v.lastElement();
        if (o instanceof Vector) {
            byte [] x = (byte []) ((Vector) o).elementAt(0);
            if (x[2] == ((Vector) o).size() - 1) {
                return 1;
            }
            return -2;
        }
        return 1;
    }
    /**
     * Splits size bytes of GET STATUS data in the buffer into records and appends them to v; in
     * mode 1 a header opens a new nested Vector and modules go into the last one. Returns 0 when
     * all data is used, -1 for an AID length outside 5..16, or a positive count of missing bytes
     * for a cut-off record.
     */
    private int _pushData (int size, Vector v, int mode) {
        byte [] _apdu = cardManager.getApduBuffer();
        int i = 0;
        // Element 0 of v holds a record cut off at the end of the previous response; it is cleared
        // here and joined to the start of this data.
        byte [] carried = (byte []) v.elementAt(0);
        int carriedLen = 0;
        if (carried != null) {
            carriedLen = carried.length;
            v.setElementAt(null, 0);
        }
        System.out.println("DATA-----> " + Util.a2hex(_apdu, 0, size + 2));
        while (i < size) {
            int x = _checkPackage(v, mode);
            int L;
            if (carriedLen == 0) 
                L = (int) _apdu[i] & 255;
            else
                L = (int) carried[0] & 255;
            if (L < 5 || L > 16)
                return -1;
            // A record needs the AID LV, two status bytes and x more: one more for a header, two
            // fewer for a module.
            if (i + 1 + L - carriedLen + 2 + x > size) {
                byte [] d = new byte [size - i];
                System.arraycopy(_apdu, i, d, 0, d.length);
                v.setElementAt(d, 0);
                return L + 3 + x - d.length;
            }
            // Records are rearranged so the fixed bytes come first and the AID LV last. For x 0
            // and 1 that is lifecycle and privileges; x 1 adds the module count at index 2. Module
            // records hold the AID LV alone.
            byte [] d = new byte [1 + L + 2 + x];
            if (carriedLen != 0) 
                System.arraycopy(carried, 0, d, 2 + x, carriedLen);
            System.arraycopy(_apdu, i, d, 2 + x + carriedLen, L + 1 - carriedLen);
            i += 1 + L - carriedLen;
            carriedLen = 0;
            if (x >= 0) {
                d[0] = _apdu[i ++];
                d[1] = _apdu[i ++];
            }
            if (x == 1) {
                d[2] = _apdu[i ++];
                Vector v2 = new Vector();
                v2.addElement(d);
                v.addElement(v2);
            } else {
                if (mode == 0)
                    v.addElement(d);
                else {
                    ((Vector) v.lastElement()).addElement(d);
                }
            }
        }
        return 0;
    }
    /**
     * Reads the card's content with GET STATUS in three passes, each with the 4F00 filter: P1 80
     * (issuer security domain), P1 40 (applications), then P1 10 (load files with modules, mode
     * 1). Returns the record Vector, with section labels and element 0 replaced by
     * parseListVector's lines, or null on any error.
     */
    public Vector listCardInfo_Legacy () {
        Vector info = new Vector();
        String h1, occ = "00";
        int x;
        int [] sw = new int[1];
        int mode = 0;
        cardManager.getApduBuffer();
        // Element 0 is reserved for a record cut off between responses.
        info.addElement(null);
        sw[0] = 0x9000;
        if ((x = _exec("80F28000024F00", sw)) <= 0)
            return null;
        if (_pushData(x - 2, info, mode) != 0) {
            System.err.println("Invalid data structure in GET STATUS");
            return null;
        }
        h1 = "80F240";
        info.addElement("Application");
        while (true) {
            // 6310 is accepted as more data; P2 then changes from 00 to 01 to fetch the next part.
            sw[0] = 0x6310;
            if ((x = _exec(h1 + occ + "024F00", sw)) < 0)
                return null;
            // x is 0 when the card answered 6A88, which moves straight on to the next section.
            if (x != 0) {
                if ((x = _pushData(x - 2, info, mode)) < 0) {
                    System.err.println("Invalid data structure in GET STATUS");
                    return null;
                }
                // A cut-off record is allowed only when more data follows; with 9000 it is an
                // error.
                if (sw[0] != 0x9000 || x != 0) {
                    if (sw[0] == 0x9000) {
                        System.err.println("Invalid data structure in GET STATUS");
                        return null;
                    }
                    occ = "01";
                    continue ;
                }
            }
            // After the load file pass no cut-off record may remain.
            if (h1.equals("80F210")) {
                if (info.elementAt(0) != null) {
                    System.err.println("Invalid data structure in GET STATUS");
                    return null;
                }
                info.setElementAt(parseListVector(info), 0);
                return info;
            }
            info.addElement("Executable Load File");
            h1 = "80F210";
            occ = "00";
            mode = 1;
        }
    }

    /**
     * Makes one text line per record, skipping element 0. A first pass counts byte arrays and
     * nested Vector sizes, with Strings serving as section labels. A second pass formats each
     * record under the latest label, starting from the issuer security domain.
     */
    public static String [] parseListVector (Vector info) {
        int i, x;
        for (i = 1, x = 0; i < info.size(); i ++) {
            Object o = info.elementAt(i);
            if (!(o instanceof String)) 
                if (o instanceof Vector) 
                    x += ((Vector) o).size();
                else
                    x ++;
        }
        String [] out = new String[x];
        int idx = 0;
        byte [] bb;
        String s = "Issuer Security Domain";
        for (i = 1; i < info.size(); i ++) {
            Object o = info.elementAt(i);
            if (o instanceof String) {
                s = (String) o;
            } else if (o instanceof Vector) {
                for (x = 0; x < ((Vector) o).size(); x ++) {
                    bb = (byte []) ((Vector) o).elementAt(x);
                    // In a nested group the first entry is the load file header, with its AID at
                    // index 3; the rest are modules, with their AID at index 0.
                    out[idx ++] = _parseALPC(bb, x == 0 ? 3 : 0, x == 0 ? s : "Executable Module");
                }
            } else {
                bb = (byte []) info.elementAt(i);
                out[idx ++] = _parseALPC(bb, 2, s);
            }
        }
        return out;
    }

    /**
     * Formats one record, where idx is the position of the AID length byte. bb[0] is read as
     * lifecycle and bb[1] as privileges. An Application whose privilege byte has bit 0x80 set is
     * relabelled as a security domain and uses sdLifecycle.
     */
    private static String _parseALPC (byte [] bb, int idx, String type) {
        String lifecycle = "";
        String privilege = "";
        String s2 = "";
        String aid = Util.a2hex(bb, idx + 1, bb[idx] & 255);
        byte b = bb[0];
        if (type.equals("Application") && bb[1] < 0)
            type += "(SD)";
        if (type.equals("Issuer Security Domain")) {
            lifecycle = GPCommander.cardLifecycle(b);
        } else if (type.equals("Application"))
            lifecycle = GPCommander.appLifecycle(b);
        else if (type.equals("Application(SD)"))
            lifecycle = GPCommander.sdLifecycle(b);
        else if (type.equals("Executable Load File"))
            lifecycle = GPCommander.packageLifecycle(b);
        privilege = Util.hex(bb[1]);

        // Only records with status bytes (idx 2 or 3) show lifecycle and privileges; headers (idx
        // 3) also show the module count.
        if (idx >= 2) {
            s2 = " <" + Util.padRight(lifecycle, 12) + ">";
            s2 = s2 + " P:" + privilege;
            if (idx == 3)
                s2 = s2 + " " + Util.numberOfUnits(bb[2] & 255, "Module");
        }
        return Util.padLeft(type, 32) + " [" + Util.padRight(aid, 32) + "] \"" + Util.padRight(Util.ba2t(bb, idx + 1, bb[idx] & 255), 16) + "\"" + s2;
    }

    /**
     * Sends DELETE for the AID, including related objects when force is true. Returns 0 only for
     * the three-byte response 00 9000; otherwise returns the sendApdu result.
     */
    public int delete (byte [] aid, boolean force) {
        int x;
        byte [] _apdu = cardManager.getApduBuffer();
        x = Util.fetchBytes(GPCommander.generateDeleteCommand(aid, force ? MODE_DELETE_ALL_RELATED : MODE_DELETE_SINGLE), _apdu);
        x = cardManager.sendApdu(x);
        if (x == 3 && Util.a2hex(_apdu, 0, 3).equals("009000"))
            return 0;
        if (x < 2 || x > 258) {
            System.err.println("Error code " + Util.hex(x) + " of list card info.");
            return x;
        }
        return x;
    }
    
    /**
     * type 0 is card, 1 application, 2 load file, 3 security domain; any other type gives an
     * UNKNOWN text.
     */
    public static String parseLifecycle (byte lc, int type) {
        switch (type) {
            case 0:
                return GPCommander.cardLifecycle(lc);
            case 1:
                return GPCommander.appLifecycle(lc);
            case 2:
                return GPCommander.packageLifecycle(lc);
            case 3:
                return GPCommander.sdLifecycle(lc);
            default:
                return "UNKNOWN Lifecycle 0x" + Util.hex(lc);
        }
    }
    /**
     * Accepts 5 to 261 bytes. Beyond five bytes, byte 4 must equal the count of bytes after it, so
     * a trailing Le is rejected. Returns null when valid, otherwise an error message.
     */
    public static String validateAPDU (byte [] bb, int apdu_length_limit) {
        if (bb == null || bb.length < 5 || bb.length > 261 || (bb.length > 5 && (bb[4] & 255) != bb.length - 5) )
            return "Invalid APDU format";
        if (bb.length > apdu_length_limit)
            return "APDU length over limitation (" + apdu_length_limit + ")";
        return null;
    }
    /**
     * Parses text holding one hex APDU per line into byte arrays, skipping blank lines and lines
     * starting with //. A limit of 0 or less, or above 261, becomes 261. The first invalid command
     * throws an exception that includes its line count.
     */
    public static byte [][] text2CommandList (String cmds, int apdu_length_limit) throws Exception {
        if (apdu_length_limit <= 0 || apdu_length_limit > 261)
            apdu_length_limit = 261;
        String s;
        StringTokenizer stk = new StringTokenizer(cmds, "\n", false);
        byte [] bb;
        int i = 0;
        int line = 0;
        Vector v = new Vector();
        while (stk.hasMoreTokens()) {
            // Tabs, returns and backspaces become spaces before trimming.
            s = stk.nextToken().replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').replace('\b', ' ').trim();
            line ++;
            if (s.length() == 0 || s.startsWith("//"))
                continue ;
            bb = Util.hex2ba(s);
            String err;
            if ((err = GPCommander.validateAPDU(bb, apdu_length_limit)) != null) 
                throw new Exception(err + " at line " + line);
            v.addElement(bb);
        }
        byte [][] apdus = new byte[v.size()][];
        i = 0;
        for (byte [] bytes : (Vector<byte []>) v) 
            apdus[i ++] = bytes;
        return apdus;
    }
    
}
