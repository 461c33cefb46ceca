package com.lanbemex.simgap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.android.internal.telephony.IIccPhoneBook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ADNHelper2 {
	private Method getAllMessagesFromIccMethod;
	private SmsManager[] mSmsManagers;

	public static final int ADNHELPER_SUPPORTED = 0, ADNHELPER_NO_SUPPORT = 1;

	public static final int WRITE_WITH_HEXBYTE = 0;
	public static final int WRITE_WITH_HEXSTR = 1;
	public static final int WRITE_WITH_HEXBYTE_CDMA = 10;
	public static final int WRITE_WITH_HEXSTR_CDMA = 11;

	public static final int MAX_MAXTAGLEN = 240;
	public static final int MIN_MAXTAGLEN = 40;
	public static final int NORMAL_MAXTAGLEN = 14;
	public static final int NORMAL_MINTAGLEN = 12;

	private static final String TESTDUMMYTAG = "SmartSIM";
	private static final String TESTDUMMYNUMBER = "000000990101000000";

	private int writeMode = WRITE_WITH_HEXBYTE;
	private Context mContext;

	private ContentResolver contentResolver = null;
	private Uri mUri = null;
	private String mUriString = null;

	private int mSessionNumber;

	private String mTAR;

	private int workSlot;
	private CardVersionInfo mCardVersionInfo;

	public ADNHelper2(Context context, String tar, ADNSupported callback) {
		mContext = context;
		mTAR = tar;
		mADNSupported = callback;
		mSmsManagers = null;
		getAllMessagesFromIccMethod = null;
		contentResolver = mContext.getContentResolver();

		mSessionNumber = 1;

		mDummyRecId = -1;
		workSlot = -1;
		mCardVersionInfo = new CardVersionInfo();
		// mUris must exist before the probe thread starts, because openDevice fills it.
		mUris = new ArrayList<AdnContext>();
		writeMode = WRITE_WITH_HEXBYTE;
		mMaxTagLen = NORMAL_MAXTAGLEN;
		// Field initializers have already run, so mPrevNumber is TESTDUMMYNUMBER and mPrevTag is
		// null at this point.
		mPrevTag = mDummyTag;
		mPrevNumber = mDummyNumber;
		new IsSupport(handler).start();
	}

	private ADNSupported mADNSupported;

	public interface ADNSupported {
		public void isSupported(boolean isSupported);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ADNHELPER_SUPPORTED:
					SmartCardUtils.printLog("ADN2 supported");
					if (mADNSupported != null)
						mADNSupported.isSupported(true);
					break;
				case ADNHELPER_NO_SUPPORT:
					SmartCardUtils.printLog("ADN2 NO supported");
					if (mADNSupported != null)
						mADNSupported.isSupported(false);
					break;
				default:
					break;
			}
		}
	};

	// 設定最大欄位長度
	public static void setTagMaxLen(int len) {
		USERDEFINEMAXLEN = len;
	}

	// 取得卡片的類型, -1:非Slimduet
	public int getCardType() {
		return mCardVersionInfo.getCardType();
	}

	private void setCardVerInfo(byte[] res) {
		mCardVersionInfo.setCardVersionInfo(res);
	}

	private boolean isSlimduetSimReady(byte[] res) {
		setCardVerInfo(res);
		if (mCardVersionInfo.getCardType() != CardVersionInfo.UNKNOW) {
			return true;
		}
		return false;
	}

	class IsSupport extends Thread {
		private Handler handler;

		public IsSupport(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Defaults to NO_SUPPORT, so any failing step reports false.
			Message msg = Message.obtain(handler, ADNHELPER_NO_SUPPORT);
			SmartCardUtils.printLog("ADN Helper 2 Open");
			// Support requires all three steps in order: the SMS read method, a working ADN record
			// at some tag length, and a card answering the probe.
			if (openDevice()) {
				if (checkADNRecord()) {
					if (checkIsSlimduet()) {
						SmartCardUtils.printLog("ADN Helper 2 OK");
						msg = Message.obtain(handler, ADNHELPER_SUPPORTED);
					}
				}
			}
			msg.sendToTarget();
		}
	}

	@SuppressLint("NewApi")
	public boolean openDevice() {
		boolean result = false;
		try {
			Class<?> mClass = Class.forName("android.telephony.SmsManager");
			getAllMessagesFromIccMethod = mClass.getMethod("getAllMessagesFromIcc");
			result = true;
		} catch (ClassNotFoundException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (NoSuchMethodException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		int[] SubIds = null;
		// From API 22 the subscription API is called directly. Earlier levels reach it through
		// reflection, and any failure there leaves SubIds null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			SubscriptionManager subscriptionManager = SubscriptionManager.from(mContext);
			if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				List<SubscriptionInfo> subInfoLists = subscriptionManager.getActiveSubscriptionInfoList();
				SubscriptionInfo subInfo;
				if (subInfoLists != null) {
					if (subInfoLists.size() > 0) {
						SubIds = new int[subInfoLists.size()];
						for (int i = 0; i < subInfoLists.size(); i++) {
							subInfo = subInfoLists.get(i);
							SmartCardUtils.printLog("(ADN2) SlotIndex="+subInfo.getSimSlotIndex());
							SubIds[i] = subInfo.getSubscriptionId();
						}
					}
				}
			}
		}else{
			try{
				int SlotIndex,SubId;
				Class<?> SubManagerClass = Class.forName("android.telephony.SubscriptionManager");
				Class<?> SubInfoClass = Class.forName("android.telephony.SubscriptionInfo");
				Method subManagerInstance = SubManagerClass.getDeclaredMethod("from", Context.class);
				Method getSubInfoList = SubManagerClass.getMethod("getActiveSubscriptionInfoList");
				Method getSlotIndex = SubInfoClass.getMethod("getSimSlotIndex");
				Method getSubId = SubInfoClass.getMethod("getSubscriptionId");
				Object subManager = subManagerInstance.invoke(null, mContext);
				List subInfoLists = (List)getSubInfoList.invoke(subManager);
				Object subInfo;
				if(subInfoLists != null){
					if(subInfoLists.size()>0){
						SubIds = new int[subInfoLists.size()];
						for (int i = 0; i < subInfoLists.size(); i++) {
							subInfo = subInfoLists.get(i);
							SlotIndex = (Integer)getSlotIndex.invoke(subInfo);
							SubId = (Integer)getSubId.invoke(subInfo);
							SmartCardUtils.printLog("(ADN2) SlotIndex="+SlotIndex);
							SmartCardUtils.printLog("(ADN2) SubId="+SubId);
							SubIds[i] = SubId;
						}
					}
				}
			}catch(Exception e){
				SmartCardUtils.printStackElement(e.getStackTrace());
				SubIds = null;
			}
		}

		if (getAdnRecordMethod()) {
			mSimPhoneBook = getSimPhoneBook();
			SmartCardUtils.printLog("(ADN2) check AdnRecord is Ready");
			try {
				// The records read here are only logged.
				List adnRecords = mSimPhoneBook.getAdnRecordsInEf(EF_ADN);
				if (adnRecords != null) SmartCardUtils.printLog("(ADN2) AdnRecord not null");
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			SmartCardUtils.printLog("(ADN2) check AdnRecord is Ready end");
		} else {
			mSimPhoneBook = null;
		}
		// getUri must run first, because getUriList falls back to mUri and mUriString when there
		// are no subscriptions.
		mUri = getUri();
		if(mUri == null) SmartCardUtils.printLog("Uri is null");
		getUriList(SubIds);
  		return result;
	}

	private IIccPhoneBook mSimPhoneBook = null;

	/**
	 * 取得SIM Phone Book Interface
	 *
	 */
	private IIccPhoneBook getSimPhoneBook() {
		IIccPhoneBook simPhoneBook = null;
		try {
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method getService = serviceManagerClass.getMethod("getService", new Class[]{String.class});
			if (getService != null) {
				Object service = getService.invoke(serviceManagerClass, new Object[]{"simphonebook"});
				if (service != null) {
					IBinder binder = (IBinder) service;
					simPhoneBook = IIccPhoneBook.Stub.asInterface(binder);
				}
			}
		} catch (ClassNotFoundException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (NoSuchMethodException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (IllegalAccessException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (InvocationTargetException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return simPhoneBook;
	}

	@SuppressLint("NewApi")
	private String getImsiForSubscriber(int index,int subId) {
		TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> TelephonyManagerClass = null;
		String IMSI=null;
		try {
			TelephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
				Method method = TelephonyManagerClass.getMethod("getSubscriberId", int.class);
				IMSI = (String)method.invoke(mTelephonyManager, subId);
			}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
				Method method = TelephonyManagerClass.getMethod("getSubscriberId", long.class);
				IMSI = (String)method.invoke(mTelephonyManager, (long)subId);
			}else{
				Class<?> tm = Class.forName("android.telephony.MSimTelephonyManager");
				Method getSubscriberIdMethod = tm.getMethod("getSubscriberId", int.class);
				Object service = mContext.getSystemService(Context.TELEPHONY_SERVICE);
				IMSI = (String)getSubscriberIdMethod.invoke(service, index);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		SmartCardUtils.printLog("(ADN2) IMSI"+subId+"="+IMSI);
		return IMSI;
	}
	@SuppressLint("NewApi")
	private SmsManager getSmsManagerForSubscriber(int subId){
		SmsManager smsManager = null;

		try {
			Class<?> mClass = Class.forName("android.telephony.SmsManager");
			Method subMethod = mClass.getMethod("getSmsManagerForSubscriptionId", int.class);
			smsManager = (SmsManager)subMethod.invoke(null, subId);
			SmartCardUtils.printLog("(ADN2) Get SmsManager with SubscriptionId >> index="+subId);
			if (smsManager == null) {
				SmartCardUtils.printLog("(ADN2) SmsManager is null");
				smsManager = SmsManager.getDefault();
			}
		}catch (Exception e){
			SmartCardUtils.printStackElement(e.getStackTrace());
			try {
				Class<?> mClass = Class.forName("android.telephony.SmsManager");
				Method subMethod = mClass.getMethod("getSmsManagerForSubscriber", int.class);
				smsManager = (SmsManager)subMethod.invoke(null, subId);
				SmartCardUtils.printLog("(ADN2) Get SmsManager with Subscriber >> index="+subId);
				if (smsManager == null) {
					SmartCardUtils.printLog("SmsManager is null");
					smsManager = SmsManager.getDefault();
				}
			}catch (Exception e1){
				SmartCardUtils.printStackElement(e1.getStackTrace());
			}
		}
		return smsManager;
	}
	/**
	 * The first URI whose query returns a cursor wins. If none does, both the result and
	 * mUriString are null.
	 */
	private Uri getUri(){
		Uri uri = null;
		String[] adnUri = {"content://icc/adn",
				"content://icc0/adn",
				"content://icc1/adn"};
		for(int i=0;i<adnUri.length;i++){
			mUriString = null;
			uri = Uri.parse(adnUri[i]);
			if (uri != null) {
				SmartCardUtils.printLog(adnUri[i]+" Query Phone Book Start (ADN2) ");
				Cursor mCursor = null;
				try {
					mCursor = contentResolver.query(uri, null,null, null, null);
				} catch (Exception e) {
					SmartCardUtils.printStackElement(e.getStackTrace());
					mCursor = null;
				}
				if (mCursor != null) {
					mUriString = adnUri[i];
					SmartCardUtils.printLog("(ADN2) default uri="+mUriString);
					mCursor.close();
					mCursor = null;
					break;
				}
				mCursor = null;
				uri = null;
				SmartCardUtils.printLog(adnUri[i]+" Query Phone Book end (ADN2) ");
			}
		}
		if(uri==null)SmartCardUtils.printLog("(ADN2) default uri is null");
		return uri;
	}
	private class AdnContext {
		public Uri uri = null;
		public String uriString = null;
		public int slotIndex=-1;
		public int subId = -1;
		public int maxLen = -1;
		public String dummyTag=null;
		public String dummyNumber=null;
		public SmsManager smsManager = null;
		public String mImsi=null;
	}

	private List<AdnContext> mUris;
	@SuppressLint("NewApi")
	private void getUriList(int[] SubIds){
		mUris.clear();
		if(SubIds !=null) {
			for (int i = 0; i < SubIds.length; i++) {
				String adnUri =  "content://icc/adn/subId/"+SubIds[i];
				Uri uri = Uri.parse(adnUri);
				AdnContext item = new AdnContext();
				item.slotIndex = i;
				item.subId = SubIds[i];
				if (uri != null) {
					Cursor mCursor = null;
					try {
						mCursor = contentResolver.query(uri, null, null, null, null);
					} catch (Exception e) {
						SmartCardUtils.printStackElement(e.getStackTrace());
						mCursor = null;
					}
					if (mCursor != null) {
						mCursor.close();
						mCursor = null;
					}else{
						uri=null;
					}
				}
				if (uri != null) {
					SmartCardUtils.printLog(adnUri);
					item.uri = uri;
					item.uriString = adnUri;
				}
				item.smsManager = getSmsManagerForSubscriber(SubIds[i]);
				item.mImsi = getImsiForSubscriber(i, SubIds[i]);
				mUris.add(item);
			}
		}
		if(mUris.size()==0) {
			// The fallback entry keeps subId -1, which selects the non-subscriber IIccPhoneBook
			// calls.
			AdnContext item = new AdnContext();
			item.uri = mUri;
			item.uriString = mUriString;
			item.smsManager = SmsManager.getDefault();
			TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				item.mImsi = mTelephonyManager.getSubscriberId();
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			mUris.add(item);
		}
		SmartCardUtils.printLog("(ADN2) Uri List Count="+mUris.size());
	}
	private static final int EF_ADN = 28474;

	private Method getRecId;
	private Method getTag;
	private Method getNumber;
	/**
	 * Tries the uicc package first and then the older telephony package. This is true only when
	 * both getAlphaTag and getNumber exist; otherwise both are cleared.
	 */
	private boolean getAdnRecordMethod(){
		boolean result=false;
		Class<?> AdnRecord = null;
		try{
			SmartCardUtils.printLog("(ADN2) try uicc AdnRecord");
			AdnRecord = Class.forName("com.android.internal.telephony.uicc.AdnRecord");
		}catch(ClassNotFoundException e){
			SmartCardUtils.printStackElement(e.getStackTrace());
			try{
				SmartCardUtils.printLog("(ADN2) try telephony AdnRecord");
				AdnRecord = Class.forName("com.android.internal.telephony.AdnRecord");
			}catch(ClassNotFoundException e2){
				SmartCardUtils.printStackElement(e2.getStackTrace());
				AdnRecord=null;
			}
		}
		getRecId = null;
		getTag = null;
		getNumber = null;

		if(AdnRecord != null){
			try {
				getTag = AdnRecord.getMethod("getAlphaTag");
			}catch(NoSuchMethodException e){
				SmartCardUtils.printStackElement(e.getStackTrace());
				getTag = null;
				SmartCardUtils.printLog("(ADN2) get Tag Method NoSuchMethodException");
			}
			try {
				getNumber = AdnRecord.getMethod("getNumber");
			}catch(NoSuchMethodException e){
				SmartCardUtils.printStackElement(e.getStackTrace());
				getNumber = null;
				SmartCardUtils.printLog("(ADN2) get Number Method NoSuchMethodException");
			}
			if( (getTag != null) && (getNumber != null)){
				result = true;
			}else{
				getTag = null;
				getNumber = null;
			}
			SmartCardUtils.printLog("(ADN2) all AdnRecord Method success");
		}
		return result;
	}
	/**
	 * Removes each remaining slot's dummy record but leaves mUris as it is.
	 */
	public void close()
	{
		SmartCardUtils.printLog("ADN2 Close");
		for(int i=0;i<mUris.size();i++) {
			AdnContext adnContext = mUris.get(i);
			deleteContact(i,adnContext.dummyTag,adnContext.dummyNumber);
		}
		mSmsManagers = null;
	}

	/* 刪除 ADN */
	private boolean deleteContact(int index,String name, String phone) {
		boolean isSuccess = false;
		AdnContext item = mUris.get(index);
		Uri uri=null;
		if(item.uriString != null)uri = Uri.parse(item.uriString);
		if (uri != null) {
			SmartCardUtils.printLog("(ADN2) ContentProvider to delete");
			try {
				String delstr = "tag='" + name + "' AND number='" + phone + "'";
				int row = contentResolver.delete(uri, delstr, null);
				if (row <= 0) {
					SmartCardUtils.printLog("(ADN2) ContentProvider delete fail");
				}else{
					SmartCardUtils.printLog("(ADN2) ContentProvider delete success");
					isSuccess = true;
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			// Once the provider fails, the slot's URI is cleared, and every later call for this
			// slot goes straight to IIccPhoneBook.
			if(!isSuccess){ // provider can not be deleted, set uri is null
				item.uri=null;
				item.uriString=null;
				mUris.set(index,item);
			}
		}
		if((isSuccess==false)&&(mSimPhoneBook != null)) {
			SmartCardUtils.printLog("(ADN2) IccPhoneBook to delete");
			try {
				boolean success = false;
				if(item.subId == -1){
					SmartCardUtils.printLog("(ADN2) IccPhoneBook delete");
					// Searching for the record and replacing it with an empty tag and number is
					// how IIccPhoneBook deletes.
					success = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN, name, phone, "", "", null);
				}else{
					SmartCardUtils.printLog("(ADN2) IccPhoneBook delete For Subscriber");
						success = mSimPhoneBook.updateAdnRecordsInEfBySearchForSubscriber(item.subId, EF_ADN, adnValues(name, phone, "", ""), null);
				}
				if(success == false){
					// A record that cannot be found afterwards counts as deleted.
					success = checkUpdateADNOK(index,name, phone) == false; // 如果此記錄不存在，則直接回傳成功
					SmartCardUtils.printLog("(ADN2) IccPhoneBook insert "+(success?"success":"fail"));
				}
				SmartCardUtils.printLog("(ADN2) IccPhoneBook delete "+(success?"success":"fail"));
				isSuccess = success;
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return isSuccess;
	}
	/* 新增ADN */
	private boolean insertSimContact(int index,String name, String phone) {
		SmartCardUtils.printLog("(ADN2) insert ADN Tag=" + name + ", number=" + phone);
		boolean isSuccess = false;

		AdnContext item = mUris.get(index);
		Uri uri=null;
		if(item.uriString != null)uri = Uri.parse(item.uriString);
		if (uri != null) {
			SmartCardUtils.printLog("(ADN2) ContentProvider to insert");
			try {
				ContentValues insertContentValues = new ContentValues();
				insertContentValues.put(Dummyname, name);
				insertContentValues.put(Dummynumber, phone);
				if (contentResolver.insert(uri, insertContentValues) != null) {
					SmartCardUtils.printLog("(ADN2) ContentProvider insert success");
					isSuccess = true;
				} else {
					SmartCardUtils.printLog("(ADN2) ContentProvider insert fail");
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		if((isSuccess==false)&&(mSimPhoneBook != null)) {
			SmartCardUtils.printLog("(ADN2) IccPhoneBook to insert");
			try {
				boolean success = false;
				if(item.subId == -1) {
					SmartCardUtils.printLog("(ADN2) IccPhoneBook insert ");
					// Searching for an empty tag and number selects a free record to fill.
					success = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN, "", "", name, phone, null);
				}else{
					int subId = item.subId;
					SmartCardUtils.printLog("(ADN2) IccPhoneBook insert for Subscriber Id="+subId);
					success = mSimPhoneBook.updateAdnRecordsInEfBySearchForSubscriber(subId, EF_ADN, adnValues("", "", name, phone), null);
				}
				SmartCardUtils.printLog("(ADN2) IccPhoneBook insertFunction "+(success?"success":"fail"));
				if(success == false){
					// A reported failure still counts as success if the record is now on the card.
					// The check reads the card directly.
					success = checkUpdateADNOK(index,name, phone);
					SmartCardUtils.printLog("(ADN2) IccPhoneBook insert "+(success?"success":"fail"));
				}
				isSuccess = success;
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return isSuccess;
	}

	/* 更新ADN */
	private boolean updateSimContact(int index,String name, String phone, String newName, String newPhone) {
		SmartCardUtils.printLog("(ADN2) Update ADN tag="+name+
				", number="+phone +
				" ==> newTag="+newName+
				", newNumber="+newPhone);
		boolean isSuccess = false;
		AdnContext item = mUris.get(index);
		Uri uri=null;
		if(item.uriString != null)uri = Uri.parse(item.uriString);
		if(uri != null) {
			SmartCardUtils.printLog("(ADN2) ContentProvider to update");
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(Dummyname, name);
				updateValues.put(Dummynumber, phone);
				updateValues.put(DummyNewname, newName);
				updateValues.put(DummyNewnumber, newPhone);
				int row = contentResolver.update(uri, updateValues, null, null);
				if (row <= 0) {
					SmartCardUtils.printLog("(ADN2) ContentProvider update fail");
				} else {
					SmartCardUtils.printLog("(ADN2) ContentProvider update success");
					isSuccess = true;
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			if(!isSuccess){ // provider can not be updated, set uri is null
				item.uri=null;
				item.uriString=null;
				mUris.set(index,item);
			}
		}
		if((isSuccess==false)&&(mSimPhoneBook != null)) {
			SmartCardUtils.printLog("(ADN2) IccPhoneBook to update");
			try {
				boolean success = false;
				if(item.subId == -1) {
					SmartCardUtils.printLog("(ADN2) IccPhoneBook update");
					success = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN, name, phone, newName, newPhone, null);
				}else{
					int subId = item.subId;
					SmartCardUtils.printLog("(ADN2) IccPhoneBook update for Subscriber Id="+subId);
					success = mSimPhoneBook.updateAdnRecordsInEfBySearchForSubscriber(subId, EF_ADN, adnValues(name, phone, newName, newPhone), null);
				}
				SmartCardUtils.printLog("(ADN2) IccPhoneBook updateFunction "+(success?"success":"fail"));
				if(success == false){
					// The fallback check looks for the new values, not the old ones.
					success = checkUpdateADNOK(index,newName, newPhone);
					SmartCardUtils.printLog("(ADN2) IccPhoneBook update "+(success?"success":"fail"));
				}
				isSuccess = success;
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return isSuccess;
	}

	/**
	 * 以tag、number建立一個ADN記錄物件
	 *
	 */
	private class ADNObject {
		public int recId = -1;
		public String tag = null;
		public String number = null;

		public ADNObject() {
		}
	}
	private final static String Dummyname = "tag";
	private final static String Dummynumber = "number";
	private final static String DummyNewname = "newTag";
	private final static String DummyNewnumber = "newNumber";
	// SDK 35 IIccPhoneBook takes the search and new values under the IccProvider keys.
	private static ContentValues adnValues(String tag, String number, String newTag, String newNumber) {
		ContentValues values = new ContentValues();
		values.put(Dummyname, tag);
		values.put(Dummynumber, number);
		values.put(DummyNewname, newTag);
		values.put(DummyNewnumber, newNumber);
		return values;
	}
	// find all contacts in the SIM phone book, return list.
	private List<ADNObject> getAllSimContact(int index,boolean iccOnly) {
		List<ADNObject> scLists = new ArrayList<ADNObject>();
		String name, number;
		AdnContext item = mUris.get(index);
		Uri uri = null;
		if(item.uriString != null)uri = Uri.parse(item.uriString);
		// When iccOnly is set, the provider is skipped, so verification reads the card through
		// IIccPhoneBook.
		if(!iccOnly && uri != null) {
			SmartCardUtils.printLog("(ADN2) ContentProvider query");
			boolean queryOk=false;
			try {
				Cursor mCursor = contentResolver.query(uri, null, null, null, null);

				if (mCursor != null) {
					queryOk = true;
					if ((mCursor.getCount() > 0) && mCursor.moveToFirst()) {
						do {
							name = mCursor.getString(mCursor.getColumnIndex("name"));
							number = mCursor.getString(mCursor.getColumnIndex(Dummynumber));
							if ((name != null) && (number != null)) {
								if ((!name.equals("")) && (!number.equals(""))) {
									ADNObject record = new ADNObject();
									record.tag = name;
									record.number = number;
									scLists.add(record);
								}
							}
						} while (mCursor.moveToNext());
					}
					mCursor.close();
					mCursor = null;
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			// A null cursor or a query exception clears the slot's URI, just as failed deletes and
			// updates do.
			if(!queryOk){
				item.uri=null;
				item.uriString=null;
				mUris.set(index,item);
			}
		}
		// The card is read only when the provider gave no rows with both a name and a number.
		// Blank or null entries are skipped on both paths.
		if((scLists.size()==0) && (mSimPhoneBook != null)&&(getTag!=null)&&(getNumber != null)) {
			try {
				List adnRecords = null;
				if(item.subId == -1) {
					SmartCardUtils.printLog("(ADN2) IccPhoneBook query");
					adnRecords = mSimPhoneBook.getAdnRecordsInEf(EF_ADN);
				}else{
					int subId = item.subId;
					SmartCardUtils.printLog("(ADN2) IccPhoneBook query for Subscriber Id="+subId);
					adnRecords = mSimPhoneBook.getAdnRecordsInEfForSubscriber(subId, EF_ADN);
				}
				if (adnRecords != null) {
					Object adnRecord;

					for (int i = 0; i < adnRecords.size(); i++) {
						adnRecord = adnRecords.get(i);
						name = (String)getTag.invoke(adnRecord);
						number = (String) getNumber.invoke(adnRecord);
						if ((name != null) && (number != null)) {
							if ((!name.equals("")) && (!number.equals(""))) {
								ADNObject record = new ADNObject();
								record.tag = name;
								record.number = number;
								scLists.add(record);
							}
						}
					}
				} else {
					SmartCardUtils.printLog("(ADN2) IccPhoneBook query for Subscriber >> return null");
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return scLists;
	}

	private String mDummyTag;
	private String mDummyNumber = TESTDUMMYNUMBER;
	private int mDummyRecId = -1;
	private int mMaxTagLen = NORMAL_MAXTAGLEN;
	/**
	 * Sends SmartCardUtils.ISSLIMDUET on each slot in every candidate write mode until a response
	 * is read back over ICC SMS. The first slot that answers ends the search, so at most one slot
	 * survives. writeMode is left at the mode that worked, and sendAPDU starts from it.
	 */
	private boolean checkIsSlimduet() {
		byte[] response = null;
		byte[] cmd = SmartCardUtils.ISSLIMDUET;
		currentApdu = SmartCardUtils.ByteArrayToHexString(cmd);
		List<AdnContext> tUris = new ArrayList<AdnContext>();
		for(int l= 0;l<mUris.size();l++){
			// Each slot starts its session count again at 0.
			mSessionNumber = 0;
			AdnContext item = mUris.get(l);
			mDummyTag = item.dummyTag;
			mDummyNumber = item.dummyNumber;
			mPrevTag = item.dummyTag;
			mPrevNumber = item.dummyNumber;
			workSlot = item.slotIndex;
			SmartCardUtils.printLog("(ADN2) try slot "+workSlot);
			int[] writeModes;
			int simType = SmartCardUtils.checkImsi(item.mImsi);
			// A checkImsi result of 1 tries only the non-CDMA modes, 2 only the CDMA modes, and
			// anything else tries all four. Byte encoding always comes before the hex string.
			if(simType == SmartCardUtils.ISGSM){
				writeModes = new int[] {WRITE_WITH_HEXBYTE,WRITE_WITH_HEXSTR};
			}else if(simType == SmartCardUtils.ISCDMA){
				writeModes = new int[] {WRITE_WITH_HEXBYTE_CDMA,WRITE_WITH_HEXSTR_CDMA};
			}else{
				writeModes = new int[] {WRITE_WITH_HEXBYTE,WRITE_WITH_HEXSTR,WRITE_WITH_HEXBYTE_CDMA,WRITE_WITH_HEXSTR_CDMA};
			}
			boolean isOK = false;
			for(int i=0;i<writeModes.length;i++) {
				writeMode = writeModes[i];
				String cmdString;
				if ((writeMode == WRITE_WITH_HEXBYTE) || (writeMode == WRITE_WITH_HEXBYTE_CDMA)) {
					cmdString = SmartCardUtils.ByteArrayToByteString(cmd);
				} else {
					cmdString = SmartCardUtils.ByteArrayToHexString(cmd);
				}
				if (writeContent(l,cmdString, cmd.length)) {
					response = receiveData(item.smsManager);
					if ((response != null) && (isSlimduetSimReady(response))) {
						isOK = true;
					}
				}
				if(isOK){
					break;
				}
			}
			if(isOK){
				tUris.add(item);
				break;
			}
		}
		if(tUris.size()>0) {
			for (int i = 0; i < tUris.size(); i++) {
				AdnContext aitem = tUris.get(i);
				if (aitem.uriString != null) {
					for (int j = 0; j < mUris.size(); j++) {
						AdnContext bitem = mUris.get(j);
						// Removes the dummy record from every other slot. This happens only when
						// the surviving slot has a provider URI string.
						if (!aitem.uriString.equals(bitem.uriString)) {
							deleteContact(j, bitem.dummyTag, bitem.dummyNumber);
						}
					}
				}
			}
			mUris = tUris;
			return true;
		}else{
			return false;
		}
	}

	/* 字串後補字元(原字串，要補的字元，字串長度) */
	private String appendChar(String str, Character strChar, int nsize) {
		StringBuilder strStringBuilder = new StringBuilder(str);
		if (str.length() < nsize) {
			for (int i = str.length(); i < nsize; i++) {
				strStringBuilder.append(strChar);
			}
		}
		return strStringBuilder.toString();
	}

	public boolean writeContent(int index,String hexCmd, int cmdLen) {
		int start, end, subend, maxLen, adnCount, writeLen;
		final int interMaxLen;
		AdnContext item = mUris.get(index);
		mMaxTagLen = item.maxLen;
		if((mMaxTagLen > NORMAL_MAXTAGLEN ) || ((writeMode != WRITE_WITH_HEXBYTE)&&(writeMode != WRITE_WITH_HEXBYTE_CDMA))){
			interMaxLen = mMaxTagLen;
		}else{
			interMaxLen = mMaxTagLen - 2;
		}
		final int divLen = ((writeMode == WRITE_WITH_HEXBYTE)||(writeMode == WRITE_WITH_HEXBYTE_CDMA))?2:1;
		// In byte modes a tag of up to 14 keeps 2 characters in reserve, and each record carries
		// interMaxLen/2 characters. For example, 14 gives 12 and then 6 per record, while 240
		// gives 120. In string modes 14 gives 14 per record.
		maxLen = interMaxLen/divLen;
		SmartCardUtils.printLog("(ADN2) writeContent...");
		int length = hexCmd.length();
		// Ceiling division. A 30-character command with maxLen 14 needs 3 records: 14, 14 and 2.
		adnCount = length / maxLen;
		if ((length % maxLen) > 0)
			adnCount++;
		List<ADNObject> cmds = new ArrayList<ADNObject>();
		int sendCmdTotalLen = 0;
		for (int i = 0; i < adnCount; i++) {
			ADNObject object = new ADNObject();
			start = i * maxLen;
			end = (i + 1) * maxLen;
			subend = end;
			if (subend > hexCmd.length()) {
				subend = (hexCmd.length());
			}
			String str = hexCmd.substring(start, subend);
			int sendCmdLen = str.length()*divLen;
			sendCmdTotalLen+=sendCmdLen;
			// The running total is checked against cmdLen in byte modes and against 2*cmdLen in
			// string modes.
			if(sendCmdTotalLen > (cmdLen * ((2-divLen) + 1))){
				sendCmdLen = sendCmdLen - (sendCmdTotalLen-cmdLen);
			}

			SmartCardUtils.printLog("(ADN2) cmdLen="+cmdLen+",start="+start+",subend="+subend+",end="+end+",sendCmdLen=" + sendCmdLen);
			int cmdWriteMode = writeMode;
			object.tag = str;
			// number: 000000 + session + count + part index + length + write mode
			object.number = "000000"
					+ String.format("%02d", mSessionNumber)
					+ String.format("%02d", adnCount)
					+ String.format("%02d", i + 1)
					+ String.format("%04d", sendCmdLen)
					+ String.format("%02d", cmdWriteMode);
			cmds.add(object);
		}
		// The session advances once per command, not per part, and wraps at 100 so it always fits
		// its 2-digit field. restoreToDummy relies on this wrap.
		mSessionNumber++;
		mSessionNumber = mSessionNumber % 100;
		boolean result = true;
		for (int i = 0; i < cmds.size(); i++) {
			ADNObject object = cmds.get(i);
			SmartCardUtils.printLog("(ADN2) tag="+object.tag+",number="+object.number);
			if(!writeContentValues(index,object.tag, object.number)){
				result =false;
				break;
			}
		}
		// This runs even when a part failed. It rewrites whatever record mPrevTag/mPrevNumber now
		// hold back to the dummy.
		restoreToDummy(index);

		return result;
	}
	private static final boolean useUri = true;

	private static int USERDEFINEMAXLEN = -1;

	/**
	 * For each slot, takes the largest tag length at which a space-padded dummy can be inserted
	 * (or found) and then updated in place. That length and that dummy are stored on the slot.
	 * Slots that pass no length are dropped from mUris.
	 */
	private boolean checkADNRecord() {
		int[] maxLens = {MAX_MAXTAGLEN,MIN_MAXTAGLEN,NORMAL_MAXTAGLEN,NORMAL_MINTAGLEN};
		// Here only whether USERDEFINEMAXLEN differs from -1 is checked, not its value.
		if(USERDEFINEMAXLEN != -1){ // 使用者有自定義的最大ADN欄位長度時, 只測試正常最大與最小長度
			maxLens = new int[]{NORMAL_MAXTAGLEN,NORMAL_MINTAGLEN};
		}
		boolean checkResult = false;
		boolean isOK;
		List<AdnContext> items = new ArrayList<AdnContext>();
		for(int l = 0 ;l<mUris.size() ; l++) {
			isOK = false;
			AdnContext tItem = null;
			AdnContext item = mUris.get(l);
			for (int i = 0; i < maxLens.length; i++) {
				mMaxTagLen = maxLens[i];
				SmartCardUtils.printLog("(ADN2) try maxLen=" + maxLens[i]);
				boolean result;
				mDummyTag = appendChar(TESTDUMMYTAG, ' ', mMaxTagLen);
				List<ADNObject> lists = getAllSimContact(l, false);
				if (lists != null) {
					if (lists.size() == 0) {
						SmartCardUtils.printLog("(ADN2) ADN cursor count 0 insert " + mDummyTag);
						result = insertDummyThenQuery(l, mDummyTag, mDummyNumber);
					} else {
						SmartCardUtils.printLog("(ADN2) ADN cursor size=" + lists.size());
						result = checkContactIsExists(l, mDummyTag, mDummyNumber);
						if (result == false) {
							result = insertDummyThenQuery(l, mDummyTag, mDummyNumber);
						}
					}
					if (result) {
						// This is a same-value update. It only proves that updates by search work
						// at this tag length.
						result = updateSimContact(l, mDummyTag, mDummyNumber, mDummyTag, mDummyNumber);
					}
					SmartCardUtils.printLog("(ADN2) index=" + l + ", result=" + (result ? "success" : "fail"));
					if (result) {
						isOK = result;
						break;
					}
				}
			}
			if(isOK){
				tItem=new AdnContext();
				tItem.uri=item.uri;
				tItem.uriString=item.uriString;
				tItem.slotIndex=item.slotIndex;
				tItem.subId = item.subId;
				tItem.maxLen = mMaxTagLen;
				tItem.dummyTag = mDummyTag;
				tItem.dummyNumber = mDummyNumber;
				tItem.smsManager = item.smsManager;
				tItem.mImsi = item.mImsi;
				items.add(tItem);
			}
		}
		mUris = items;
		if(mUris.size() > 0){checkResult = true;}
		return checkResult;
	}

	private boolean checkUpdateADNOK(int index,String newTag, String newNumber) {
		boolean result = false;

		List<ADNObject> lists = getAllSimContact(index,true);

		for (int i = 0; i < lists.size(); i++) {
			ADNObject record = lists.get(i);
			// The comparison is exact, so padding spaces count.
			if (record.tag.equals(newTag) && record.number.equals(newNumber)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 檢查SIM Phone Book內DummyTag & Dummy Number是否存在
	 *
	 */
	private boolean checkContactIsExists(int index,String dummyTag, String dummyNumber) {
		boolean result = false;

		List<ADNObject> lists = getAllSimContact(index,false);

		for (int i = 0; i < lists.size(); i++) {
			ADNObject record = lists.get(i);
			if (record.tag.equals(dummyTag) && record.number.equals(dummyNumber)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean insertDummyThenQuery(int index,String dummyTag, String dummyNumber) {
		boolean result = false;
		try {
			result = insertSimContact(index,dummyTag, dummyNumber);
			if (result == false) // 寫入失敗，或者重複，在這裡重新檢查是否已存在。
			{
				result = checkContactIsExists(index,dummyTag, dummyNumber);
			}
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			result = false;
		}
		return result;
	}

	private String mPrevTag = null;
	private String mPrevNumber = null;

	private boolean writeContentValues(int index,String apduTag, String apduNumber) {
		SmartCardUtils.printLog("(ADN2) ADN write Apdu...");

		boolean success;

		// Every part overwrites the record found by the previous tag and number, so one ADN record
		// carries the whole command in turn. The search key only advances on success, so after a
		// failure it still matches what is on the card.
		success = updateSimContact(index, mPrevTag, mPrevNumber, apduTag, apduNumber);
		if (success) {
			mPrevTag = apduTag;
			mPrevNumber = apduNumber;
		}


		return success;

	}


	/* 還原成 dummy 記錄 */
	private boolean restoreToDummy(int index) {
		SmartCardUtils.printLog("(ADN2) restore to dummy");
		// writeContent has already advanced mSessionNumber, so stepping back recovers the session
		// just used, and 0 maps back to 99. The resulting number has the writeContent layout with
		// count 01, part 01, length 0000 and mode 00.
		int session = mSessionNumber;

		if (session == 0)
			session = 99;
		else
			session--;

		AdnContext adnContext = mUris.get(index);

		mDummyNumber = "000000" + String.format("%02d", session)
				+ "0101000000";
		boolean success = updateSimContact(index,mPrevTag, mPrevNumber, mDummyTag,
				mDummyNumber);
		if (success) {
			mPrevTag = mDummyTag;
			mPrevNumber = mDummyNumber;
			// The new dummy number is stored per slot so that later sends and close() look up the
			// record by its current value.
			adnContext.dummyNumber = mDummyNumber;
			mUris.set(index,adnContext);
		}
		return success;
	}

	private List<SmsMessage> getAllMessagesFromIcc(SmsManager smsManager) {
		try {
				SmartCardUtils.printLog("(ADN2) Start read all sms");
				// A null argument array means the method is called with no arguments. Any
				// exception, or a null list, gives null.
				List<SmsMessage> list = (List<SmsMessage>) getAllMessagesFromIccMethod.invoke(smsManager, null);
				if (list != null) {
					SmartCardUtils.printLog("(ADN2) read sms list count=" + list.size());
					return list;
				}else{
					SmartCardUtils.printLog("(ADN2) read sms is null");
				}
				return null;
		} catch (Exception ex) {
			SmartCardUtils.printStackElement(ex.getStackTrace());
			return null;
		}
	}

	/**
	 * Asks each slot in turn and returns the first non-null response.
	 */
	public byte[] receiveData() {
		byte[] result = null;
		AdnContext item;
		for(int i=0;i<mUris.size();i++) {
			item = mUris.get(i);
			result = receiveData(item.smsManager);
			if(result != null)break;
		}
		return result;

	}
	public byte[] receiveData(SmsManager smsManager){
		byte[] result = null;
		SmartCardUtils.printLog("AND2 receive Data");
		if(smsManager != null){
			List<SmsMessage> lists = getAllMessagesFromIcc(smsManager);
			if (lists != null) {
				result = SMSUtils.processMessageList(lists, currentApdu);
			}
		}else{
			SmartCardUtils.printLog("(ADN2) smsManager is null");
		}
		return result;
	}

	private String currentApdu;

	/**
	 * synchronized because every send rewrites the shared dummy and previous-record fields,
	 * writeMode and currentApdu.
	 */
	public synchronized byte[] sendAPDU(byte[] APDU) {
		// Card type 1 needs a TAR, and the APDU is wrapped with it before sending.
		if(getCardType() == CardVersionInfo.JAVA){
			if(TextUtils.isEmpty(mTAR)){
				SmartCardUtils.printLog("JAVA need TAR!!!!");
				return null;
			}
			APDU = SmartCardUtils.procTAR(mTAR, APDU);
		}
		// Set before writing because receiveData hands it to SMSUtils.processMessageList along
		// with the read messages.
		currentApdu = SmartCardUtils.ByteArrayToHexString(APDU);
		byte[] response = null;
		for(int l = 0;l<mUris.size();l++) {
			AdnContext item = mUris.get(l);
			mDummyTag = item.dummyTag;
			mDummyNumber = item.dummyNumber;
			mPrevTag = item.dummyTag;
			mPrevNumber = item.dummyNumber;
			if ((writeMode == WRITE_WITH_HEXBYTE)||(writeMode == WRITE_WITH_HEXBYTE_CDMA)) {
				SmartCardUtils.printLog("(ADN2) ADN write mode hex");
				if (writeContent(l,SmartCardUtils.ByteArrayToByteString(APDU), APDU.length)) {
					response = receiveData(item.smsManager);
				}
			}
			// A missing response, or one that SmartCardUtils.checkErrorSW flags, falls through to
			// the hex-string retry.
			if ((response != null) && !SmartCardUtils.checkErrorSW(response)) {
				return response;
			}
			// change writeWithHex function
			if (writeMode == WRITE_WITH_HEXBYTE) {
				writeMode = WRITE_WITH_HEXSTR;
			}else if(writeMode == WRITE_WITH_HEXBYTE_CDMA){
				writeMode = WRITE_WITH_HEXSTR_CDMA;
			}
			SmartCardUtils.printLog("(ADN2) ADN write mode ascii");
			if (writeContent(l,SmartCardUtils.ByteArrayToHexString(APDU), APDU.length)) {
				response = receiveData(item.smsManager);
				if (response != null) {
					return response;
				}
			}
		}
		return null;
	}
	public synchronized void sendAPDUOnly(byte[] APDU) {
		if(getCardType() == CardVersionInfo.JAVA && TextUtils.isEmpty(mTAR)) {
			SmartCardUtils.printLog("JAVA need TAR!!!!");
			return;
		}
		if(getCardType() == CardVersionInfo.JAVA)
			APDU = SmartCardUtils.procTAR(mTAR, APDU);
		currentApdu = SmartCardUtils.ByteArrayToHexString(APDU);
		for(int l = 0;l<mUris.size();l++) {
			AdnContext item = mUris.get(l);
			mDummyTag = item.dummyTag;
			mDummyNumber = item.dummyNumber;
			mPrevTag = item.dummyTag;
			mPrevNumber = item.dummyNumber;
			if ((writeMode == WRITE_WITH_HEXBYTE)||(writeMode == WRITE_WITH_HEXBYTE_CDMA)) {
				writeContent(l,SmartCardUtils.ByteArrayToByteString(APDU), APDU.length);
			}else{
				writeContent(l,SmartCardUtils.ByteArrayToHexString(APDU), APDU.length);
			}
		}
	}
}
