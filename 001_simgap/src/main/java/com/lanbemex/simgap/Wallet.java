/*
 * Drives a wallet applet on the SIM through a duoSIM channel: each public operation builds a
 * command APDU as a hex string, sends it, maps the status word to a RES_ code, and returns or
 * posts a SimResp or code. openSEService must be called first. It stores the context, AID, TAR and
 * listener and creates the duoSIM, whose support callback sets isSupported; until then every
 * command yields RES_IO_FAILED. Listing and public-key reads run on the caller's thread. Wallet
 * creation, deletion and signing run on new threads and report through the Handler, which calls
 * the listener kept in a shared field. All traffic passes through sendAPDUToCardNoMac, which
 * follows continuation status words with further commands and joins the reply data.
 */
package com.lanbemex.simgap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanbemex.simgap.utils.QCrypto;
import com.lanbemex.simgap.utils.Util;

/**
 * Holds one channel and one listener of each kind per instance. A second asynchronous call of the
 * same kind, made before the first reports, replaces the listener, and both results then go to the
 * newer one. The Handler field uses the no-argument constructor, so the instance must be built on
 * a thread that has a Looper, and callbacks run there.
 */
public class Wallet {
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 回應的狀態碼, SimResp 回傳的 respCode 就是下列其種一個.
    //
    public static final int
            RES_OK              =  0, // 0x00 成功
            RES_IO_FAILED  = -1,      // 0xFF 卡溝通錯誤
            RES_RESP_ERROR = -3,      // 0xFD 回應資料錯誤
            RES_NO_ROLE = -4,      // 0x6982 尚未創建任何身份
            RES_PIN_ERROR = -8,      // 0x698D PIN 還在鎖住狀態
            RES_PARAM_ERROR = -10,     // 0x6A84 參數有誤
            RES_NO_ROLE_SPACE = -16,     // 0x6987 沒有可用的身份空間
            RES_ROLE_EXIST = -18,     // 0x6986 身份已存在
            RES_SIM_BUSY = -20,     // 0x9300 SIM 繁忙中
            RES_NO_LANG = -31,     // 0x698C 沒有語言選項
            RES_CANCEL_OR_TIMEOUT = -98,    // 0x6985 使用者取消或超過時間
            RES_UNKNOWN_ERROR = -100,    // 0x6F00 不明錯誤
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 回傳的 PIN 狀態值, 也就是 simgap PIN 與 wallet PIN 兩者是否一致.
    //
            PIN_STATE_UNKNOWN  = 0,   // 不知道狀態
            PIN_STATE_SYNCH = 1,   // simgap PIN 和 wallet PIN 一致
            PIN_STATE_UNSYNCH = 2,   // simgap PIN 和 wallet PIN 不一致
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 語言別.
    //
            LANG_EN = 1,   // English
            LANG_TC = 2,   // Traditional Chinese
            LANG_SC = 3,   // Simplified Chinese
            LANG_JP = 4,   // Japanese
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // OTI speed type.
    //
            OTI_TYPE_HIGH_SPEED_1 = 0x00,
            OTI_TYPE_HIGH_SPEED_2 = 0x01,
            OTI_TYPE_LOW_SPEED_1 = 0x02,
            OTI_TYPE_LOW_SPEED_2_1 = 0x03,
            OTI_TYPE_LOW_SPEED_2_2 = 0X04,
            OTI_TYPE_NOT_SUPPORT = -1;
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean mIsMacUsed = false;    // 不使用 mac
    /**
     * Sizes count bytes, while commands and replies are hex strings, so offsets into them are
     * doubled. SW_LEN 2 covers the last 4 characters, and P3_BEGIN 8 is the character offset of P3
     * after the four-byte CLA INS P1 P2 header.
     */
    private static int
            APDU_HEADER_LEN = 5,
            SW_LEN = 2,
            P3_BEGIN = 8,
            HASH_NUM_SIZE = 10,
            CONF_MSG_SIZE = 200,

            WALLET_ID_SIZE = 16,
            WALLET_PATH_SIZE = 12,
            WALLET_FULL_PATH_SIZE = 20,
            KEY_SECRET_SIZE = 32,
            HASH_VALUE_SIZE = 32,
            TIME_STAMP_SIZE = 10;
    /**
     * A 20-byte path written as 40 hex characters, matching WALLET_FULL_PATH_SIZE.
     * simgapListWallets uses it for every wallet, both in the key request and in each returned
     * record.
     */
    private static final String PATH_ETH = "8000002C8000003C800000000000000000000000";

    /**
     * A fixed string that openSEService writes to the log under the tag OTI.
     */
    public String getSDKVersion() {
        return "Android SDK for Metamask Fork with Applet AirGap";
    }

    public void setPrintLog(boolean printLog) {
        SmartCardUtils.printLog = printLog;
    }

    /**
     * Must precede every other call. The support result does not come back here: it arrives later
     * through the duoSIM callback, which posts SC_SUPPORTED or SC_NO_SUPPORT so that response runs
     * on the Handler's thread.
     */
    public void openSEService(Context context, String aid, String TAR, SCSupported response) {
        this.mContext = context;
        this.mAid = aid;
        this.mTar = TAR;
        this.mSCSupported = response;
        Log.i("OTI", getSDKVersion());
        checkDuoSim();
    }

    /**
     * Does nothing if openSEService was never called. It leaves mDuoSIM and isSupported set, so
     * closing does not reset the object.
     */
    public void closeSEService() {
        if (mDuoSIM != null) {
            mDuoSIM.close();
        }
    }

    /**
     * Runs on the caller's thread. On success respArray holds the records back to back: 16-byte
     * ID, 20-byte path, one length byte, then the address bytes. With a 42-byte address that is
     * 16+20+1+42 = 79 bytes per wallet, 158 for two.
     */
    public SimResp simgapListWallets() {
        SimResp simResp = new SimResp();
        String res = sendAPDU("80F0000000");
        simResp.respCode = swToRespCode(res);
        if (simResp.respCode ==  RES_OK) {
            byte[] walletIdList = SmartCardUtils.HexStringToByteArray(getResData(res));
            String list = "";
            // The reply data is a run of 16-byte wallet IDs. Each becomes ID, path, address length
            // and address. An empty reply gives an empty list. A public key request that fails
            // ends the listing with its code and no data.
            for (int begin = 0; begin < walletIdList.length && simResp.respCode == RES_OK; begin = begin + WALLET_ID_SIZE)
                list += getAccountInfo(simResp, walletIdList, begin);
            Log.d("SIM", "simgapListWallets=" + list);
            // If any key request fails, the entries gathered so far are dropped and respArray is
            // null, with respCode holding that request's code.
            simResp.respArray = (simResp.respCode == RES_OK) ? SmartCardUtils.HexStringToByteArray(list) : null;
        } else {
            // The service is closed here only when the list command itself fails. A success, or a
            // failing key request, leaves it open whatever AutoClose says.
            if (duoSIM.AutoClose == true) {
                closeSEService();
            }
            simResp.respArray = null;
        }
        return simResp;
    }

    /**
     * Returns one record as hex and reports its status by overwriting simResp.respCode, which the
     * caller's loop reads to stop. On failure it returns an empty string.
     */
    private String getAccountInfo(SimResp simResp, byte[] walletIdList, int begin) {
        String accountInfo = "";
        accountInfo = accountInfo + Util.a2hex(walletIdList, begin, WALLET_ID_SIZE);

        accountInfo = accountInfo + PATH_ETH;
        // Same public-key command as simgapGetXPublicKey: Lc 0x24 is 36 bytes, the 16-byte ID plus
        // the 20-byte path.
        String apdu = "80F3000024" + Util.a2hex(walletIdList, begin, WALLET_ID_SIZE) + PATH_ETH;
        String res = sendAPDU(apdu);
        simResp.respCode = swToRespCode(res);
        if (simResp.respCode != RES_OK)
            return "";
        // The first 64 bytes (128 hex characters) of the reply are taken as the public key. A
        // successful reply with fewer data bytes throws StringIndexOutOfBoundsException here.
        byte[] xpubKey = SmartCardUtils.HexStringToByteArray(getResData(res).substring(0, 64*2));
        // getBytes() without a charset uses the platform default, so the record carries the bytes
        // of the address string, not a binary address.
        byte[] address = QCrypto.pubkey2Address(QCrypto.ADDRESS_TYPE_ETH, xpubKey).getBytes();

        // The length goes in as one hex byte: "0x" and 40 digits give 0x2A.
        accountInfo = accountInfo + SmartCardUtils.IntToHexString(address.length);
        accountInfo = accountInfo + Util.a2hex(address, 0, address.length);
        return accountInfo;
    }

    /**
     * Returns at once; the worker thread sends one command, and the result code reaches
     * errCodeResponse on the Handler's thread. The listener is stored in mErrCodeResponse, which
     * the mnemonic variant and simgapDeleteWallet also write.
     */
    public void simgapCreateWallet(ErrCodeResponse errCodeResponse) {
        mErrCodeResponse = errCodeResponse;
        new SimgapCreateWallet(this.handler).start();
    }

    private class SimgapCreateWallet extends Thread {
        private Handler handler;

        public SimgapCreateWallet(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            // Sends no data, with P2 00; the mnemonic variant differs only in P2 01 and its data.
            String res = sendAPDU("80F1000000");
            if (duoSIM.AutoClose == true) closeSEService();
            Message.obtain(handler, ERROR_CODE_RESPONSE, Integer.valueOf(swToRespCode(res))).sendToTarget();
        }
    }

    public  void simgapCreateWallet(byte[] mnemonic, ErrCodeResponse errorCodeResponse) {
        mErrCodeResponse = errorCodeResponse;
        new SimgapCreateWallet2(this.handler, mnemonic).start();
    }
    private class SimgapCreateWallet2 extends Thread {
        private Handler handler;
        private byte[] mnemonic;

        public SimgapCreateWallet2(Handler handler, byte[] mnemonic) {
            this.handler = handler;
            this.mnemonic = mnemonic;
        }

        public void run() {
            // Lc is the mnemonic length, so the mnemonic must fit a one-byte length, at most 255
            // bytes in a short APDU. For a 24-byte mnemonic, Lc is 0x18.
            String apdu = "80F10001" + SmartCardUtils.IntToHexString(mnemonic.length) + SmartCardUtils.ByteArrayToHexString(mnemonic);
            String res = sendAPDU(apdu);
            if (duoSIM.AutoClose == true) closeSEService();
            Message.obtain(handler, ERROR_CODE_RESPONSE, Integer.valueOf(swToRespCode(res))).sendToTarget();
        }
    }

    public void simgapDeleteWallet(byte[] walletId, ErrCodeResponse errCodeResponse) {
        mErrCodeResponse = errCodeResponse;
        new SimgapDeleteWallet(this.handler, walletId).start();
    }
    private class SimgapDeleteWallet extends Thread {
        private Handler handler;
        private byte[] walletId;

        public SimgapDeleteWallet(Handler handler, byte[] walletId) {
            this.handler = handler;
            this.walletId = walletId;
        }

        public void run() {
            // Lc is fixed at 0x10, 16 bytes, and walletId is appended as given, with no length
            // check here.
            String apdu = "80F1010110" + SmartCardUtils.ByteArrayToHexString(walletId);
            String res = sendAPDU(apdu);
            if (duoSIM.AutoClose == true) closeSEService();
            Message.obtain(handler, ERROR_CODE_RESPONSE, Integer.valueOf(swToRespCode(res))).sendToTarget();
        }

    }

    /**
     * Runs on the caller's thread and closes the service after the command when AutoClose is set.
     * Wrong sizes return RES_PARAM_ERROR without touching the card. On success respArray is the
     * whole data part of the reply, of which getAccountInfo uses only the first 64 bytes.
     */
    public SimResp simgapGetXPublicKey(byte[] walletId, byte[] path) {
        SimResp simResp = new SimResp();
        if (walletId.length != WALLET_ID_SIZE || path.length != WALLET_FULL_PATH_SIZE) {
            simResp.respCode = RES_PARAM_ERROR;
            simResp.respArray = null;
            return simResp;
        }
        String apdu = "80F3000024" + SmartCardUtils.ByteArrayToHexString(walletId) + SmartCardUtils.ByteArrayToHexString(path);
        String res = sendAPDU(apdu);
        if (duoSIM.AutoClose == true) closeSEService();
        simResp.respCode = swToRespCode(res);
        if (simResp.respCode == RES_OK) {
            simResp.respArray = SmartCardUtils.HexStringToByteArray(getResData(res));
        } else {
            simResp.respArray = null;
        }
        return simResp;
    }

    public void simgapSignData(byte[] walletId, byte[] path, int numPrecomputedHashes, byte[] precomputedHashesArray, SimResponse simResponse) {
        mSimResponse = simResponse;
        new SimgapSignData(this.handler, walletId, path, numPrecomputedHashes, precomputedHashesArray).start();
    }
    /**
     * Every exit from run, success or failure, posts exactly one SIM_RESPONSE message carrying a
     * SimResp.
     */
    private class SimgapSignData extends Thread {
        private Handler handler;
        private byte[] walletId;
        private byte[] path; // BIP32 encoded 20 bytes.
        private int numPrecomputedHashes;
        private byte[] precomputedHashesArray;

        public SimgapSignData(Handler handler, byte[] walletId, byte[] path,
                              int numPrecomputedHashes, byte[] precomputedHashesArray) {
            this.handler = handler;
            this.walletId = walletId;
            this.path = path;
            this.numPrecomputedHashes = numPrecomputedHashes;
            this.precomputedHashesArray = precomputedHashesArray;
        }

        /**
         * Works in three phases: set the signing context (P1 00), load the hashes (P1 01) in one
         * or two commands, then read signatures (P1 02) in groups of up to three. Any failing
         * status stops the run, closes the service if AutoClose is set, and posts the code with a
         * null array. The parameter check exits before any command and without closing.
         */
        public void run() {
            SimResp simResp = new SimResp();
            Message msg = Message.obtain(handler, SIM_RESPONSE);
            // Accepts 1 to HASH_NUM_SIZE hashes, so 10 at most. The context command below carries
            // n in its last data byte, after the 16-byte ID and 20-byte path, for Lc 0x25 = 37.
            if (walletId.length != WALLET_ID_SIZE || path.length != WALLET_FULL_PATH_SIZE ||
                    numPrecomputedHashes <= 0 || numPrecomputedHashes > HASH_NUM_SIZE) {
                simResp.respCode = RES_PARAM_ERROR;
                simResp.respArray = null;
                msg = Message.obtain(handler, SIM_RESPONSE, simResp);
                msg.sendToTarget();
                return;
            }

            // Set the Context of Signature.
            String apdu = "80F4000025" + SmartCardUtils.ByteArrayToHexString(walletId) +
                    SmartCardUtils.ByteArrayToHexString(path) +
                    SmartCardUtils.IntToHexString(numPrecomputedHashes);
            String res = sendAPDU(apdu);
            simResp.respCode = swToRespCode(res);
            if (simResp.respCode != RES_OK) {
                if (duoSIM.AutoClose == true) closeSEService();
                simResp.respArray = null;
                msg = Message.obtain(handler, SIM_RESPONSE, simResp);
                msg.sendToTarget();
                return;
            } else { // RES_OK
                // Sent the first 7 hash values
                if (numPrecomputedHashes > 7) {
                    // With more than 7 hashes, the first batch is 7 × 32 = 224 = 0xE0 bytes, the
                    // first 448 hex characters, with P2 0x06 as the last index sent. The array
                    // must hold at least 224 bytes here or substring throws.
                    apdu = "80F40106E0" + SmartCardUtils.ByteArrayToHexString(precomputedHashesArray).substring(0, 7 * HASH_VALUE_SIZE * 2);
                    res = sendAPDU(apdu);
                    simResp.respCode = swToRespCode(res);
                    if (simResp.respCode != RES_OK) {
                        if (duoSIM.AutoClose == true) closeSEService();
                        simResp.respArray = null;
                        msg = Message.obtain(handler, SIM_RESPONSE, simResp);
                        msg.sendToTarget();
                        return;
                    } else { // RES_OK
                        // Sent the remaining hash values
                        apdu = "80F4017" + Integer.toString(numPrecomputedHashes - 1, 16) +
                                SmartCardUtils.IntToHexString((numPrecomputedHashes - 7) * HASH_VALUE_SIZE) +
                                SmartCardUtils.ByteArrayToHexString(precomputedHashesArray).substring(7 * HASH_VALUE_SIZE * 2);
                        // The second batch uses P2 0x7 followed by the hex digit of n-1, the index
                        // range 7 to n-1. For n = 10 that is P2 0x79 and Lc 3 × 32 = 96 = 0x60,
                        // with data taken from everything after the first 448 hex characters.
                        res = sendAPDU(apdu);
                        simResp.respCode = swToRespCode(res);
                        if (simResp.respCode != RES_OK) {
                            if (duoSIM.AutoClose == true) closeSEService();
                            simResp.respArray = null;
                            msg = Message.obtain(handler, SIM_RESPONSE, simResp);
                            msg.sendToTarget();
                            return;
                        }
                    }
                } else {
                    // With 1 to 7 hashes, one command carries them all: P2 is 0x0 followed by n-1,
                    // and Lc is n × 32, so n = 3 gives P2 0x02 and Lc 0x60. The whole array is
                    // sent as given, whatever its length.
                    apdu = "80F4010" + Integer.toString(numPrecomputedHashes - 1, 16) +
                            SmartCardUtils.IntToHexString(numPrecomputedHashes * HASH_VALUE_SIZE) +
                            SmartCardUtils.ByteArrayToHexString(precomputedHashesArray);
                    res = sendAPDU(apdu);
                    simResp.respCode = swToRespCode(res);
                    if (simResp.respCode != RES_OK) {
                        if (duoSIM.AutoClose == true) closeSEService();
                        simResp.respArray = null;
                        msg = Message.obtain(handler, SIM_RESPONSE, simResp);
                        msg.sendToTarget();
                        return;
                    }
                }
            }

            // Get Signature data.
            String respData = "";
            int end = 0;
            for (int begin = 0; begin < numPrecomputedHashes; begin = begin + 3) {
                // Groups hold three indices except the last. For n = 4 the passes are 0:2 then
                // 3:3; for n = 6 they are 0:2 then 3:5, since begin + 3 < n fails at begin 3.
                end = (begin + 3 < numPrecomputedHashes) ? begin + 2 : numPrecomputedHashes - 1;
                // begin and end each fit one hex digit because n is at most 10, so together they
                // form the high and low nibbles of P2, followed by Le 00.
                apdu = "80F402" + Integer.toString(begin, 16) + Integer.toString(end, 16) + "00"; // begin:end = 0:2;    3:5;  6:8;  9:9
                res = sendAPDU(apdu);
                simResp.respCode = swToRespCode(res);
                if (simResp.respCode != RES_OK) {
                    if (duoSIM.AutoClose == true) closeSEService();
                    simResp.respArray = null;
                    msg = Message.obtain(handler, SIM_RESPONSE, simResp);
                    msg.sendToTarget();
                    return;
                } else { // RES_OK
                    // Data parts are joined in group order with no separators; their status words
                    // are not kept.
                    respData += getResData(res);
                }
            }
            // Reached only after every group succeeded; respArray then holds all signature data in
            // increasing index order.
            if (duoSIM.AutoClose == true) closeSEService();
            simResp.respArray = SmartCardUtils.HexStringToByteArray(respData);
            msg = Message.obtain(handler, SIM_RESPONSE, simResp);
            msg.sendToTarget();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private final int SC_SUPPORTED = 0;
    /**
     * Message codes for the Handler: SIM_RESPONSE carries a SimResp in obj, and
     * ERROR_CODE_RESPONSE carries an Integer.
     */
    private final int SC_NO_SUPPORT = 1;
    private final int SIM_RESPONSE = 2;
    private final int ERROR_CODE_RESPONSE = 3;
    private Context mContext;
    private SCSupported mSCSupported;
    private SimResponse mSimResponse;
    private ErrCodeResponse mErrCodeResponse;
    private String mAid;
    private duoSIM mDuoSIM;
    private String mTar;
    /**
     * Gates every send in sendAPDU. It starts false and is written only when the support callback
     * reports true, so once set it stays set.
     */
    private boolean isSupported;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Handler handler = new Handler() {
        // Runs on the Handler's Looper thread. Each case calls its listener only if one has been
        // set, so a result that arrives with no listener is dropped.
        public void handleMessage(Message message) {
            switch (message.what) {
                case SC_SUPPORTED:
                    if (mSCSupported != null) mSCSupported.isSupported(true);
                    break;
                case SC_NO_SUPPORT:
                    if (mSCSupported != null) mSCSupported.isSupported(false);
                    break;
                case SIM_RESPONSE:
                    if (mSimResponse != null) mSimResponse.simResponse((SimResp) message.obj);
                    break;
                case ERROR_CODE_RESPONSE:
                    if (mErrCodeResponse != null) mErrCodeResponse.errCodeResponse((Integer) message.obj);
                    break;
            }
        }
    };

    private void checkDuoSim() {
        // Builds the duoSIM with the stored AID and TAR. Its callback first posts the support
        // result, then logs the OTI type, which it queries whether or not the SIM is supported.
        mDuoSIM = new duoSIM(mContext, mAid, mTar, new duoSIM.ServiceSupported() {
            @Override
            public void isSupported(boolean response) {
                Message msg = Message.obtain(handler, SC_NO_SUPPORT);
                if (response) {
                    msg = Message.obtain(handler, SC_SUPPORTED);
                    isSupported = response;
                }
                msg.sendToTarget();

                String type = "Not Support";
                switch (getOtiType()) {
                    case OTI_TYPE_HIGH_SPEED_1:
                        type = "High Speed 1";
                        break;
                    case OTI_TYPE_HIGH_SPEED_2:
                        type = "High Speed 2";
                        break;
                    case OTI_TYPE_LOW_SPEED_1:
                        type = "Low Speed 1";
                        break;
                    case OTI_TYPE_LOW_SPEED_2_1:
                    case OTI_TYPE_LOW_SPEED_2_2:
                        type = "Low Speed 2";
                        break;
                    // Any other value, including OTI_TYPE_NOT_SUPPORT, is logged as not supported.
                    default:
                        type = "Not Support";
                        break;
                }
                Log.i("OTI", "OTI Type: " + type);
            }
        });
    }

    /**
     * Reads mDuoSIM, so openSEService must come first; before that mDuoSIM is null and this throws
     * NullPointerException.
     */
    public int getOtiType() {
        return mDuoSIM.getOTIType();
    }

    /**
     * Upper-cases the reply so that the status checks, which compare against upper-case literals
     * such as "9000" and "6A84", match.
     */
    private String sendAPDU(String apdu) {
        String res = SmartCardUtils.ByteArrayToHexString(sendAPDU(SmartCardUtils.HexStringToByteArray(apdu)));
        if (res != null)
            return res.toUpperCase();
        else
            return null;
    }

    /**
     * Returns null when the command is null, the SIM has not been reported supported, or
     * mIsMacUsed is set; callers turn null into RES_IO_FAILED.
     */
    private byte[] sendAPDU(byte[] Apdu) {
        if (Apdu == null)
            return null;
        if (isSupported == false)
            return null;
        if (mIsMacUsed == false)
            return sendAPDUToCardNoMac(Apdu);
        else
            return null;
    }

    /**
     * Sends one command and follows the card's continuation status words until it answers
     * otherwise, joining each reply's data into one response that ends with a single status word.
     * A reply is returned unchanged when its first status byte is not 90, 6C, 61 or 62 and its
     * status is not 698A.
     */
    private byte[] sendAPDUToCardNoMac(byte[] Apdu) {
        if (Apdu == null)
            return null;
        String res;
        String apdu = SmartCardUtils.ByteArrayToHexString(Apdu);
        // Java cards get CLA 00 for follow-up commands. Other cards reuse the command's own first
        // byte, or an empty string if the command is shorter than five bytes.
        String cla = (mDuoSIM.getCardType() == CardVersionInfo.JAVA) ? "00" : getCLA(apdu), grIns = "C0";
        res = SmartCardUtils.ByteArrayToHexString(mDuoSIM.sendAPDU(true, Apdu));
        if (res != null) {
            if (!(getResSW1(res).equals("90") || getResSW1(res).equals("6C") ||
                    getResSW1(res).equals("61") || getResSW1(res).equals("62") || getResSW(res).equals("698A"))) {
                return SmartCardUtils.HexStringToByteArray(res);
            } else {
                String r = getResData(res);
                String sw = getResSW(res);
                // sw keeps the status that started this pass, while res is replaced by the
                // follow-up reply. The loop runs again while the new reply also carries a
                // continuation status.
                while (getResSW1(res).equals("90") || getResSW1(res).equals("6C") ||
                        getResSW1(res).equals("61") || getResSW1(res).equals("62") || getResSW(res).equals("698A")) {
                    sw = getResSW(res);
                    if (getResSW1(res).equals("90")) {
                        // A 90 status leads to a follow-up only on the high-speed OTI types, sent
                        // as GET RESPONSE with Le 00; on other types the loop ends at once.
                        if (mDuoSIM.getOTIType() == OTI_TYPE_HIGH_SPEED_1 ||
                                mDuoSIM.getOTIType() == OTI_TYPE_HIGH_SPEED_2) {
                            res = SmartCardUtils.ByteArrayToHexString(mDuoSIM.sendAPDU(false, SmartCardUtils.HexStringToByteArray(cla + grIns + "000000")));
                            if (res == null) break;
                        } else {
                            break;
                        }
                    } else if (getResSW1(res).equals("6C")) {
                        // For 6Cxx, the first four header bytes are resent with SW2 as P3: command
                        // "80F4020200" answered with "6C60" is resent as "80F4020260". Any command
                        // data is not resent, and a null reply here makes the whole call return
                        // null.
                        res = SmartCardUtils.ByteArrayToHexString(mDuoSIM.sendAPDU(true, SmartCardUtils.HexStringToByteArray(apdu.substring(0, P3_BEGIN) + getResSW2(res))));
                        if (res == null) return null;
                    } else if (getResSW1(res).equals("61")) {
                        grIns = "C0";
                        // For 61xx, a GET RESPONSE asks for SW2 bytes: status 6120 leads to CLA C0
                        // 0000 20.
                        res = SmartCardUtils.ByteArrayToHexString(mDuoSIM.sendAPDU(false, SmartCardUtils.HexStringToByteArray(cla + grIns + "0000" + getResSW2(res))));
                        if (res == null) break;
                    } else if (getResSW1(res).equals("62")) {
                        grIns = "C1";
                        // A 62xx status is followed by instruction C1 with SW2 as P3, sent with
                        // the same flag as the first command.
                        res = SmartCardUtils.ByteArrayToHexString(mDuoSIM.sendAPDU(true, SmartCardUtils.HexStringToByteArray(cla + grIns + "0000" + getResSW2(res))));
                        if (res == null) break;
                    } else if (sw.equals("698A")) {
                        // For 698A, the original command is resent after one second, and again
                        // each time the card repeats 698A; an interrupt ends the loop.
                        try {
                            Thread.sleep(1000);
                            res = SmartCardUtils.ByteArrayToHexString(mDuoSIM.sendAPDU(true, Apdu));
                            if (res == null) break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // Only the data part is added here; the status word is appended once, after
                    // the loop.
                    r += getResData(res);
                }

                // The closing status is 9000 whenever the last pass started on 9000, even if its
                // follow-up reply had another status. Otherwise it is the last reply's status, or
                // sw when that reply is null. For example, a low-speed SIM answering "AB9000"
                // yields data "AB" and then "AB9000".
                if (sw.equals("9000")) {
                    r += getResSW("9000");
                } else if (res != null) {
                    r += getResSW(res);
                } else {
                    r += getResSW(sw);
                }
                return SmartCardUtils.HexStringToByteArray(r);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the first byte, the CLA, for a command of at least five bytes; otherwise it returns
     * an empty string.
     */
    private String getCLA(String apdu) {
        if (apdu.length() < APDU_HEADER_LEN * 2)
            return "";
        return apdu.substring(0, 2);
    }

    /**
     * Each status helper returns an empty string for a reply shorter than four hex characters. For
     * "AB129000", the status is "9000", SW1 "90", SW2 "00" and the data "AB12".
     */
    private String getResSW(String res) {
        if (res.length() < SW_LEN * 2)
            return "";
        return res.substring(res.length() - SW_LEN * 2);
    }

    private String getResSW1(String res) {
        if (res.length() < SW_LEN * 2)
            return "";
        return res.substring(res.length() - SW_LEN * 2, res.length() - SW_LEN * 2 + 2);
    }

    private String getResSW2(String res) {
        if (res.length() < SW_LEN * 2)
            return "";
        return res.substring(res.length() - SW_LEN * 2 + 2);
    }

    /**
     * A reply of exactly "9000" gives empty data, as does any reply too short to hold a status.
     */
    private String getResData(String res) {
        if (res.length() < SW_LEN * 2)
            return "";
        return res.substring(0, res.length() - SW_LEN * 2);
    }

    /**
     * A null or too-short reply, which is what sendAPDU gives when the SIM is not supported,
     * becomes RES_IO_FAILED. Status 9000 and any 91xx count as success. A status not listed, such
     * as 6A82, becomes RES_RESP_ERROR.
     */
    private int swToRespCode(String res) {
        if (res == null || res.length() < SW_LEN * 2)
            return RES_IO_FAILED;

        if (res.endsWith("9000") || getResSW1(res).equals("91"))
            return RES_OK;
        if (res.endsWith("6982"))
            return RES_NO_ROLE;
        if (res.endsWith("698D"))
            return RES_PIN_ERROR;
        if (res.endsWith("6A84"))
            return RES_PARAM_ERROR;
        if (res.endsWith("6987"))
            return RES_NO_ROLE_SPACE;
        if (res.endsWith("6986"))
            return RES_ROLE_EXIST;
        if (res.endsWith("9300"))
            return RES_SIM_BUSY;
        if (res.endsWith("698C"))
            return RES_NO_LANG;
        if (res.endsWith("6985"))
            return RES_CANCEL_OR_TIMEOUT;
        // Compares the whole reply, not its tail, so only a bare "6F00" maps to RES_UNKNOWN_ERROR;
        // "AB6F00" falls through to RES_RESP_ERROR.
        if (res.equalsIgnoreCase("6F00"))
            return RES_UNKNOWN_ERROR;
        return RES_RESP_ERROR;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public interface SCSupported {
        /**
         * Called through the Handler once per duoSIM support report: true for SC_SUPPORTED, false
         * for SC_NO_SUPPORT.
         */
        void isSupported(boolean SCSupported);
    }

    /**
     * Receives a RES_ code from swToRespCode after a create or delete command, on the Handler's
     * thread.
     */
    public interface ErrCodeResponse {
        void errCodeResponse(int _errCode);
    }

    /**
     * Receives the signing result; respArray is null whenever respCode is not RES_OK.
     */
    public interface SimResponse {
        void simResponse(SimResp resp);
    }
}
