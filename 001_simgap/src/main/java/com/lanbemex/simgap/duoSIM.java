/*
 * Picks one working channel to a SIM applet and then sends APDUs over it. The constructor starts
 * an asynchronous probe that walks mCheckOTISeqs in order: carrier service, Open Mobile API, SMS,
 * then two ADN helpers. Each helper reports back through its own callback, and a failure advances
 * to the next entry. The first success sets OtiType and posts SERVICE_SUPPORTED, while running out
 * of entries posts SERVICE_NO_SUPPORT, and both reach the caller's ServiceSupported through the
 * shared handler. Afterwards every send, receive and card-type call switches on OtiType to reach
 * the chosen helper.
 */
package com.lanbemex.simgap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class duoSIM extends Object{

    /**
     *  OTI service supported.
     * */
    public static final int SERVICE_SUPPORTED = 0;

    /**
     *  OTI service not supported.
     * */
    public static final int SERVICE_NO_SUPPORT = 1;
    /**
     * Message code posted by a SendApdu thread when its send ends; the handler passes msg.obj,
     * either the response bytes or null, to the stored ApduResponse.
     */
    public static final int SEND_APDU_FINISH = 10;
    public static final int SYNC_APDU_FINISH = 20;

    /**
     * Transport codes stored in OtiType and used as switch labels. Their numeric order does not
     * set the probe order, which comes from mCheckOTISeqs.
     */
    public static final int OTI_SESERVICE = 0;

    public static final int OTI_CARRIER = 1;
    public static final int OTI_SMS = 2;
    public static final int OTI_ADN = 3;
    public static final int OTI_ADN2 = 4;
    public static final int OTI_NOTHING = -1;

    private int OtiType = OTI_NOTHING; // 0:open mobileAPI, 1:carrier service, 2: sms service, 3: adn service, 4: adn2 service, -1: none

    /**
     *  Control if SIM service is used.
     * */
    public static boolean OpenMobileUsed = true;

    /**
     * Like OpenMobileUsed, these static switches are read only when each probe step runs, so they
     * must be set before the constructor starts the probe. A false value makes that step skip
     * straight to the next transport.
     */
    public static boolean CarrierServiceUsed = true;
    public static boolean SmsUsed = true;
    public static boolean AdnUsed = true;

    public static boolean checkPrivileges = true;

    public static boolean AutoClose = false;

    private Context mContext = null;
    private OpenMobileAPI_simalliance mOpenMobileSimalliance;

    private OpenMobileAPI_SEService mOpenMobileAPISEService;
    private CarrierService mCarrierService = null;
    private SMSHelper mSmsHelper = null;
    private ADNHelper2 mAdnHelper = null;
    private ADNHelper2 mAdnHelper2 = null;

    /**
     * Probe order. mCurrentCheckSeq indexes this array, so the carrier service is tried first and
     * the second ADN helper last, whatever the constants' values are.
     */
    private int[] mCheckOTISeqs = {OTI_CARRIER, OTI_SESERVICE, OTI_SMS, OTI_ADN, OTI_ADN2};

    /**
     * Index of the probe step in progress. It is reset to 0 by the constructor and again when
     * every step has failed, so a later probe would restart from the carrier service.
     */
    private int mCurrentCheckSeq = 0;

    /**
     * Callback for the current background send. It is a single shared field, so each asynchronous
     * sendAPDU call replaces the one that a still-running send would report to.
     */
    private ApduResponse mApduResponse;
    private String mAid;

    /**
     * Passed to the SMS and ADN helpers when they are created, and inserted into the envelope that
     * sendAPDU and sendAPDUOnly build for Java cards.
     */
    private String mTAR;
    private ServiceSupported mServiceSupported;

    /**
     * Callback function of check service result.
     * */
    public interface ServiceSupported {
        void isSupported(boolean b);
    }

    /**
     * duoSIM constructor
     * */
    public duoSIM(Context c, String AID, String TAR, ServiceSupported ccbSupported) {

        mContext = c;
        mAid = AID;
        mTAR = TAR;
        mServiceSupported = ccbSupported;

        // Resets a static value in SmartCardUtils that all instances share, before any helper is
        // created.
        SmartCardUtils.mCmdSession = 0;
        mCurrentCheckSeq = 0;

        // Records device details in static fields before probing starts.
        getMobileInfo();

        // Even with no SIM, the result is posted through the handler rather than invoked directly,
        // so the caller's callback runs later on the handler's looper, after this constructor has
        // returned. Field initializers run before the constructor body, so handler already exists
        // here.
        if (SmartCardUtils.getSimState(c) > 0) {
            checkOtiType();
        } else {
            SmartCardUtils.printLog("no sim");
            handler.sendEmptyMessage(SERVICE_NO_SUPPORT);
        }
    }

    /***
     * Gets SIM type information.
     * */
    public int getCardType() {
        // The answer comes from whichever helper the probe settled on. For the Open Mobile API,
        // the legacy implementation is preferred when present, else the SEService one on API 28
        // and up; if neither applies, the switch breaks out and the carrier service is asked
        // instead. Before a successful probe OtiType is OTI_NOTHING, so UNKNOW is returned.
        switch (OtiType) {
            case OTI_SESERVICE:
                if(mOpenMobileSimalliance != null) {
                    return mOpenMobileSimalliance.getCardType();
                }else if (Build.VERSION.SDK_INT >= 28) {
                    return mOpenMobileAPISEService.getCardType();
                }
                break;
            case OTI_CARRIER:
                return mCarrierService.getCardType();
            case OTI_SMS:
                return mSmsHelper.getCardType();
            case OTI_ADN:
                return mAdnHelper.getCardType();
            case OTI_ADN2:
                return mAdnHelper2.getCardType();
            default:
                return CardVersionInfo.UNKNOW;
        }

        return mCarrierService.getCardType();
    }

    /**
     * Gets OTI type
     */
    public int getOTIType() {
        return OtiType;
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this object. Every callback below runs there, whether the message came from a
     * probe callback or from a SendApdu thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVICE_SUPPORTED:
                    if (mServiceSupported != null) {
                        mServiceSupported.isSupported(true);
                    }
                    break;
                case SERVICE_NO_SUPPORT:
                    if (mServiceSupported != null) {
                        mServiceSupported.isSupported(false);
                    }
                    break;

                case SEND_APDU_FINISH:
                    if (mApduResponse != null) {
                        mApduResponse.apduResponse((byte[]) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Runs the probe step at mCurrentCheckSeq. Each step either finishes asynchronously through
     * its helper's callback or calls checkNextOTIMethod at once, so the chain advances one entry
     * per failure; with five entries, the fifth failure reaches the else branch.
     */
    private void checkOtiType() {
        if (mCurrentCheckSeq < mCheckOTISeqs.length) {
            switch (mCheckOTISeqs[mCurrentCheckSeq]) {
                case OTI_CARRIER:
                    checkCarrierService();
                    break;
                case OTI_SESERVICE:
                    checkOpenMobileAPI();
                    break;
                case OTI_SMS:
                    checkSMSHelper();
                    break;
                case OTI_ADN:
                    checkADNHelper();
                    break;
                case OTI_ADN2:
                    checkADNHelper2();
                    break;
            }
        } else {
            // All services support failed.
            mCurrentCheckSeq = 0;
            Message.obtain(handler, SERVICE_NO_SUPPORT).sendToTarget();
        }
    }

    /**
     * Advances and re-enters checkOtiType. When called from inside a helper callback, the next
     * step starts on whatever thread delivered that failing callback.
     */
    private void checkNextOTIMethod() {
        mCurrentCheckSeq++;
        checkOtiType();
    }

    private void checkOpenMobileAPI() {
        // The legacy Open Mobile API is tried only below API 28, and only when SmartCardUtils
        // finds its package; from API 28 the SEService implementation is used instead. Any
        // exception during construction counts as a failure and moves on to the next step.
        if (OpenMobileUsed && Build.VERSION.SDK_INT < 28 && SmartCardUtils.hasSEPackage(mContext)) {
            try {
                mOpenMobileSimalliance = new OpenMobileAPI_simalliance(mContext, mAid, new OpenMobileAPI_simalliance.ServiceConnected() {
                    @Override
                    public void serviceConnected(boolean ready) {
                        if (ready) {
                            OtiType = OTI_SESERVICE;

                            Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                        } else {
                            // A failed connection is closed and its field cleared, so close(),
                            // getCardType and the send methods no longer reach it.
                            if (mOpenMobileSimalliance != null)
                                mOpenMobileSimalliance.close();

                            mOpenMobileSimalliance = null;
                            checkNextOTIMethod();
                        }
                    }
                });

            } catch (Exception e) {
                SmartCardUtils.printStackElement(e.getStackTrace());
                checkNextOTIMethod();
            }
        } else if (OpenMobileUsed  && Build.VERSION.SDK_INT >= 28){
            try {
                mOpenMobileAPISEService = new OpenMobileAPI_SEService(mContext, mAid, new OpenMobileAPI_SEService.ServiceConnected() {
                    @Override
                    public void serviceConnected(boolean ready) {
                        if (ready) {
                            OtiType = OTI_SESERVICE;

                            Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                        } else {
                            if (mOpenMobileAPISEService != null) {
                                mOpenMobileAPISEService.close();
                            }
                            mOpenMobileAPISEService = null;
                            checkNextOTIMethod();
                        }
                    }
                });
            } catch (Exception e) {
                SmartCardUtils.printStackElement(e.getStackTrace());
                checkNextOTIMethod();
            }
        } else {
            checkNextOTIMethod();
        }
    }

    private void checkCarrierService() {
        if(CarrierServiceUsed) {
            // CarrierService reports through CSSupported. On success OtiType is set before
            // SERVICE_SUPPORTED is posted, so the caller sees the final type when its callback
            // runs.
            mCarrierService = new CarrierService(mContext, mAid, new CarrierService.CSSupported() {
                @Override
                public void isSupported(boolean rsp) {
                    if (rsp) {
                        OtiType = OTI_CARRIER;

                        Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                    } else {
                        // Closed and cleared on failure, so close() and the send methods skip it.
                        mCarrierService.close();
                        mCarrierService = null;
                        checkNextOTIMethod();
                    }
                }
            });
        }else {
            checkNextOTIMethod();
        }
    }

    /**
     * Returns true only if the ActivityCompat that the permission checks below call loads. When
     * it doesn't, the permission checks are skipped and the helper is tried anyway.
     */
    private boolean checkActivityCompact() {
        boolean ret = true;
        try {
            Class.forName("androidx.core.app.ActivityCompat");
        }catch (ClassNotFoundException e){
            ret = false;
        }
        return ret;
    }

    @SuppressLint("NewApi")
    private void checkSMSHelper() {
        if (SmsUsed) {
            boolean isInitialised = true;
            // From API 23, dangerous permissions are granted at runtime, so all four SMS
            // permissions must be held; each &= keeps the flag false once any single check fails.
            // Below API 23, or when ActivityCompat cannot load, the flag stays true and the helper
            // is built without checking.
            if (Build.VERSION.SDK_INT >= 23 && checkActivityCompact()) {
                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_SMS") ==
                        PackageManager.PERMISSION_GRANTED);

                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.WRITE_SMS") ==
                        PackageManager.PERMISSION_GRANTED);

                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.SEND_SMS") ==
                        PackageManager.PERMISSION_GRANTED);

                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.RECEIVE_SMS") ==
                        PackageManager.PERMISSION_GRANTED);
            }

            if (isInitialised) {
                // SMSHelper is given the TAR, not the AID used by the Open Mobile API and carrier
                // helpers.
                mSmsHelper = new SMSHelper(mContext, mTAR, new SMSHelper.SMSupported() {
                    @Override
                    public void isSupported(boolean rsp) {
                        if (rsp) {
                            OtiType = OTI_SMS;

                            Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                        } else {
                            mSmsHelper = null;
                            checkNextOTIMethod();
                        }
                    }
                });
            } else {
                SmartCardUtils.printLog("NO SMS Permission");
                checkNextOTIMethod();
            }
        } else {
            checkNextOTIMethod();
        }
    }

    @SuppressLint("NewApi")
    private void checkADNHelper() {
        if (AdnUsed) {
            boolean isInitialised = true;
            // The ADN steps need READ_SMS plus read and write contact permissions, checked the
            // same way as for SMS.
            if (Build.VERSION.SDK_INT >= 23 && checkActivityCompact()) {
                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_SMS") ==
                        PackageManager.PERMISSION_GRANTED);

                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_CONTACTS") ==
                        PackageManager.PERMISSION_GRANTED);

                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.WRITE_CONTACTS") ==
                        PackageManager.PERMISSION_GRANTED);
            }

            if (isInitialised) {
                // setTagMaxLen is a static call made before each ADN helper is created, so the
                // limit of 14 applies at class level and is the same for both ADN steps.
                ADNHelper2.setTagMaxLen(14);
                mAdnHelper = new ADNHelper2(mContext, mTAR, new ADNHelper2.ADNSupported() {
                    @Override
                    public void isSupported(boolean rsp) {
                        Message msg = Message.obtain(handler, SERVICE_NO_SUPPORT);
                        if (rsp) {
                            // OtiType is set before SERVICE_SUPPORTED is posted, so it is already
                            // final when the caller's callback runs.
                            OtiType = OTI_ADN;

                            msg = Message.obtain(handler, SERVICE_SUPPORTED);
                            msg.sendToTarget();
                        } else {
                            mAdnHelper.close();
                            mAdnHelper = null;
                            checkNextOTIMethod();
                        }
                    }
                });
            } else {
                SmartCardUtils.printLog("NO ADN Permission");
                checkNextOTIMethod();
            }
        } else {
            checkNextOTIMethod();
        }
    }

    @SuppressLint("NewApi")
    private void checkADNHelper2() {
        if (AdnUsed) {
            boolean isInitialised = true;
            if (Build.VERSION.SDK_INT >= 23 && checkActivityCompact()) {
                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_SMS") ==
                        PackageManager.PERMISSION_GRANTED);

                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_CONTACTS") ==
                        PackageManager.PERMISSION_GRANTED);

                isInitialised &= (ActivityCompat.checkSelfPermission(mContext, "android.permission.WRITE_CONTACTS") ==
                        PackageManager.PERMISSION_GRANTED);
            }

            if (isInitialised) {
                ADNHelper2.setTagMaxLen(14);
                // A second ADNHelper2 instance, tried with the same TAR and permission rules. On
                // success it differs from the previous step only in storing OTI_ADN2 and using
                // mAdnHelper2.
                mAdnHelper2 = new ADNHelper2(mContext, mTAR, new ADNHelper2.ADNSupported() {
                    @Override
                    public void isSupported(boolean rsp) {
                        Message msg = Message.obtain(handler, SERVICE_NO_SUPPORT);
                        if (rsp) {
                            OtiType = OTI_ADN2;

                            msg = Message.obtain(handler, SERVICE_SUPPORTED);
                            msg.sendToTarget();
                        } else {
                            mAdnHelper2.close();
                            mAdnHelper2 = null;
                            checkNextOTIMethod();
                        }
                    }
                });
            } else {
                checkNextOTIMethod();
            }
        } else {
            checkNextOTIMethod();
        }
    }

    /**
     * Closes whichever of the Open Mobile API, carrier and ADN helpers are set. For these helpers
     * a failed probe step clears its field, so after a successful probe this closes at most the
     * chosen transport.
     */
    public void close() {
        if(mOpenMobileSimalliance != null) {
            mOpenMobileSimalliance.close();
        }
        if(mOpenMobileAPISEService != null && Build.VERSION.SDK_INT >= 28) {
            mOpenMobileAPISEService.close();
        }
        if (mCarrierService != null) {
            mCarrierService.close();
        }
        if(mAdnHelper != null) {
            mAdnHelper.close();
        }
        if(mAdnHelper2 != null) {
            mAdnHelper2.close();
        }
    }

    /**
     * Runs a blocking SMS or ADN send off the caller's thread and posts the response to the
     * handler as SEND_APDU_FINISH. For any other OtiType, or a missing helper, it posts null. The
     * APDU is sent as given, without the Java-card envelope.
     */
    private class SendApdu extends Thread {
        private Handler handler;
        private byte[] apdu;

        public SendApdu(Handler hd, byte[] apdu) {
            handler = hd;
            this.apdu = apdu;
        }

        @Override
        public void run() {
            synchronized (this) {
                Message msg = Message.obtain(handler, SEND_APDU_FINISH);
                byte[] rsp = null;
                switch (OtiType) {
                    case OTI_SMS:
                        if (mSmsHelper != null) {
                            rsp = mSmsHelper.sendAPDU(apdu);
                        }
                        break;
                    case OTI_ADN:
                        if(mAdnHelper != null) {
                            rsp = mAdnHelper.sendAPDU(apdu);
                        }
                        break;
                    case OTI_ADN2:
                        if(mAdnHelper2 != null) {
                            rsp = mAdnHelper2.sendAPDU(apdu);
                        }
                        break;
                }
                msg.obj = rsp;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Blocking send on the caller's thread. Wrapping applies only to Java cards reached through
     * the carrier service or the Open Mobile API, and only when set_wrap is true.
     */
    public byte[] sendAPDU(boolean set_wrap, byte[] Apdu) {
        byte[] apdu = Apdu;

        /***
         * Packet APDU into envelope data object for card type 1 over OMAPI or carrier service.
         * */
        if (getCardType() == CardVersionInfo.JAVA && set_wrap && (getOTIType() == OTI_CARRIER || getOTIType() == OTI_SESERVICE)) {
            String sApdu = SmartCardUtils.ByteArrayToHexString(apdu);
            // The envelope is built as hex text: the fixed 90FF0301 prefix, one length field, the
            // TAR, then the APDU. The length is the APDU's byte count plus 3; for a 5-byte APDU
            // the hex string has 10 characters, so the value is 10 / 2 + 3 = 8, formatted by
            // IntToHexString.
            sApdu = "90FF0301" + SmartCardUtils.IntToHexString((sApdu.length() / 2) + 3) + mTAR + sApdu;
            apdu = SmartCardUtils.HexStringToByteArray(sApdu);
        }

        android.util.Log.d("duoSIM","Apdu : "+SmartCardUtils.ByteArrayToHexString(apdu));
        Log.d("duoSIM","OtiType : "+OtiType);

        byte[] ret = null;
        switch (OtiType) {
            case OTI_SESERVICE:
                if(mOpenMobileSimalliance != null) {
                    Log.d("duoSIM","OpenMobileAPI");
                    ret = mOpenMobileSimalliance.SendAPDU(apdu);
                }else if (mOpenMobileAPISEService != null ) {
                    Log.d("duoSIM","OpenMobileAPI_SEService");
                    // On the SEService path the send happens only from API 28; below that, ret
                    // stays null.
                    if(Build.VERSION.SDK_INT >= 28) ret = mOpenMobileAPISEService.SendAPDU(apdu);
                }
                break;
            case OTI_CARRIER:
                if(mCarrierService != null) {
                    ret = mCarrierService.SendAPDU(apdu);
                }
                break;
            case OTI_SMS:
                if (mSmsHelper != null) {
                    ret = mSmsHelper.sendAPDU(apdu);
                }
                break;
            case OTI_ADN:
                if(mAdnHelper != null) {
                    ret = mAdnHelper.sendAPDU(apdu);
                }
                break;
            case OTI_ADN2:
                if(mAdnHelper2 != null) {
                    ret = mAdnHelper2.sendAPDU(apdu);
                }
                break;
            case OTI_NOTHING:
                break;
        }
        // Null when no transport was chosen (OTI_NOTHING) or when the chosen helper's field is
        // null.
        return ret;
    }

    /**
     * Carrier and Open Mobile API sends run synchronously with wrapping enabled, so the callback
     * fires on the caller's thread before this method returns. SMS and ADN sends go to a SendApdu
     * thread, and the callback fires later on the handler's looper.
     */
    public void sendAPDU(byte[] Apdu, ApduResponse apduResponse) {
        if (OtiType == OTI_SESERVICE || OtiType == OTI_CARRIER) {
            byte[] rsp = sendAPDU(true, Apdu);
            apduResponse.apduResponse(rsp);
        } else {
            // Stored before the thread starts, so the handler finds it when SEND_APDU_FINISH
            // arrives.
            mApduResponse = apduResponse;
            new SendApdu(handler, Apdu).start();
        }
    }

    /**
     * Counterpart of sendAPDU that returns nothing. It always wraps for Java cards over the
     * carrier service or Open Mobile API and discards those transports' responses. For SMS and ADN
     * it calls the helpers' own sendAPDUOnly; receiveData reads from the same three helpers.
     */
    public void sendAPDUOnly(byte[] Apdu) {
        byte[] apdu = Apdu;

        /***
         * Packet APDU into envelope data object for card type 1 over OMAPI or carrier service.
         * */
        if (getCardType() == CardVersionInfo.JAVA && (getOTIType() == OTI_CARRIER || getOTIType() == OTI_SESERVICE)) {
            String sApdu = SmartCardUtils.ByteArrayToHexString(apdu);
            sApdu = "90FF0301" + SmartCardUtils.IntToHexString((sApdu.length() / 2) + 3) + mTAR + sApdu;
            apdu = SmartCardUtils.HexStringToByteArray(sApdu);
        }

        switch (OtiType) {
            case OTI_SESERVICE:
                if(mOpenMobileSimalliance != null) {
                    mOpenMobileSimalliance.SendAPDU(apdu);
                }else if (mOpenMobileAPISEService != null) {
                    if(Build.VERSION.SDK_INT >= 28) mOpenMobileAPISEService.SendAPDU(apdu);
                }
                break;
            case OTI_CARRIER:
                if(mCarrierService != null) {
                    mCarrierService.SendAPDU(apdu);
                }
                break;
            case OTI_SMS:
                if (mSmsHelper != null) {
                    mSmsHelper.sendAPDUOnly(apdu);
                }
                break;
            case OTI_ADN:
                if(mAdnHelper != null) {
                    mAdnHelper.sendAPDUOnly(apdu);
                }
                break;
            case OTI_ADN2:
                if(mAdnHelper2 != null) {
                    mAdnHelper2.sendAPDUOnly(apdu);
                }
                break;
        }
        return;
    }

    // Just receive required data
    public byte[] receiveData() {
        // Only the SMS and ADN transports provide a separate receive. For the carrier service, the
        // Open Mobile API or no transport, this returns null.
        byte[] rsp = null;

        switch (OtiType) {
            case OTI_SMS:
                if (mSmsHelper != null) {
                    rsp = mSmsHelper.receiveData();
                }
                break;
            case OTI_ADN:
                if(mAdnHelper != null) {
                    rsp = mAdnHelper.receiveData();
                }
                break;
            case OTI_ADN2:
                if(mAdnHelper2!= null) {
                    rsp = mAdnHelper2.receiveData();
                }
                break;
        }
        return rsp;
    }

    /**
     * These fields are static, so all instances share them, and each constructor overwrites them
     * through getMobileInfo.
     */
    public static String mManufacturer;
    public static String mModal;
    public static int mSDK;

    @SuppressLint("NewApi")
    private void getMobileInfo() {
        mManufacturer = Build.MANUFACTURER;
        mModal = Build.MODEL;
        mSDK = Build.VERSION.SDK_INT;
        SmartCardUtils.printLog("Manufacturer=" + mManufacturer);
        SmartCardUtils.printLog("Modal=" + mModal);
        SmartCardUtils.printLog("SDK=" + mSDK);
    }

}
