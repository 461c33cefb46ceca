/*
 * Base for a user interface that subclasses complete with popups, permission requests, parameters,
 * localized text and UI updates. Logging writes to System.out and System.err, filtered by a
 * verbose flag and a debug level. startLongTask drives an ICaller through start, closing and
 * closed steps on its own thread. Static helpers slice or prepend to varargs arrays, and InfoText
 * collects key/value pairs and renders them as aligned text.
 */
package com.lanbemex.simgap.ui;

import com.lanbemex.simgap.utils.Util;

import java.util.StringTokenizer;
import java.util.Vector;

public abstract class UI {
	
	protected int _debug_level = 0;
	protected boolean _verbose = false;
	
	public static final int EVENT_TASK_COMPLETE = 0x1fff;
	public static final int EVENT_UI_LOG_INFO = 0x2000;
	public static final int	EVENT_UI_ERR_INFO = 0x2001;
	
	public static final int REQ_CODE = 0x142;
	
	/**
	 * Get the parameter of the UI.
	 * @param paramId the ID of required parameter.
	 * @return the parameter instance.
	 */
	public abstract Object getParameter(int paramId);
	
	/**
	 * Set the debug information printing level.<br>
	 * The UI implementation should handle dbg(int, String, String) <br>
	 * or  dbg(String, String) method.
	 * 
	 * @param debugLevel the debug information printing level.<br>
	 */
	public void setDebugLevel(int debugLevel) {
		// Negative levels become 0, which silences every dbg call, because dbg never treats a
		// message as below level 1.
		_debug_level = debugLevel < 0 ? 0 : debugLevel;
	}

	/**
	 * Set the verbose flag.<br>
	 * If the verbose is false, do not print the information message by the UI.<br>
	 * The information printed have to use log() method.
	 * @param verbose verbose flag.
	 */
	public void setVerbose(boolean verbose) {
		_verbose  = verbose;
	}

	public void log(String title, String message) {
		this.log(false, title, message);
	}
	
	public void log(boolean force, String title, String message) {
		// Prints only when forced or verbose; the two-argument log never forces.
		if(force||_verbose)
			System.out.println("[i] " + title + ": " + message);
	}
	
	public void err(String title, String message) {
		System.err.println("[e] " + title + ": " + message);
	}

	public void err(String title, String message, Throwable t) {
		System.err.println("[e] " + title + ": " + message);
		if(t!=null)
			System.err.println("    " + Util.getStackTrace(t));
	}
	
	public void dbg(String title, String message) {
		dbg(1, title, message);
	}

	public void dbg(int level, String title, String message) {
		// Raising the level to 1 means even a level-0 message needs a debug level of at least 1. A
		// level-3 message prints only when the debug level is 3 or more.
		if (level < 1)
			level = 1;
	
		if (level <= _debug_level) 
			System.err.println("[d] " + title + ": " + message);
	}

	public abstract void updateUI(int id, String key, Object parameter);
	
	public static interface IUIEntity extends ICaller {
		public static final int TASK_ID_CMD_PREPARE =   0x40000;
		public static final int TASK_ID_CMD_START =     0x40004;
		public static final int TASK_ID_CMD_UPDATE = 	0x40006;
		public static final int TASK_ID_CMD_PROGRESS = 	0x40008;
		public static final int TASK_ID_CMD_STOP =		0x40018;
		
		void task(int taskId, Object... args);
	}
	
	/**
	 * The returned thread is already started. The caller first gets INFO_ID_START with args, then
	 * INFO_ID_CLOSING with START's result, then INFO_ID_CLOSED with no arguments.
	 */
	public Thread startLongTask(ICaller caller, Object... args) {
		Thread tt = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// info is set before each step runs, so if a step throws, the exception report
				// carries that step's id ORed with INFO_FLAG_EXCEPTION. A throw from the report
				// itself is swallowed.
				int info = ICaller.INFO_ID_START;
				try {
					Object r = caller.exchangeInfo(info, args);
					info = ICaller.INFO_ID_CLOSING;
					caller.exchangeInfo(info, r);
					info = ICaller.INFO_ID_CLOSED;
					caller.exchangeInfo(info);
				} catch (Throwable t) {
					try {
						caller.exchangeInfo(ICaller.INFO_FLAG_EXCEPTION | info, t);
					} catch (Throwable x) {
						// Ignore			
					}
				}
			}
		});
		tt.start();
		return tt;
	
	}

	
	public static interface PermissionsRequestListener {
		void onPermissionRequestResult(int callType, Object reqCode, Object permissions, Object grantResults);
	}

	
	public static interface ICaller {
		public static final int MASK_ERROR_ID = 0x7fffffff;
		
		public static final int INFO_ID_START = 0x10001;
		public static final int INFO_ID_CLOSING = 0x10010;
		public static final int INFO_ID_CLOSED = 0x10018;
		
		/**
		 * Only the top bit is set, so ORing it onto an id keeps the id in the low bits. For
		 * example, INFO_ID_CLOSING becomes 0x80010010, and masking with MASK_ERROR_ID gives back
		 * 0x10010.
		 */
		public static final int INFO_FLAG_EXCEPTION = 0x80000000;
		
		Object exchangeInfo(int infoId, Object... args);
	}

	public abstract void popup(String title, String message, int titleTextId, ICaller caller, Object... args);

	public abstract void popup(String title, String message, int titleTextId, String[] btnTexts, ICaller caller, Object... args);
	
	public abstract void popup(String title, String message, String btnText, ICaller caller, Object... args);

	public abstract void popup(String title, String message, int titleTextId, int btnTextId, ICaller caller, Object... args);

	public abstract void popupWait(String title, String message, ICaller caller, Object... args);

	/**
	 * Returns a copy of args from pos to the end, and pos must not be negative. Null args gives
	 * null, and a pos at or past the end gives an empty array. With four args and pos 1, the
	 * result holds elements 1 to 3.
	 */
	public static Object[] pop(Object[]args, int pos) {
		if(args==null)
			return null;
		if(pos>=args.length) {
			return new Object[0];
		}
		
		Object[]oo = new Object[args.length-pos];
		int idx=0;
		
		while(pos<args.length) {
			oo[idx++] = args[pos++];
		};
		
		return oo;
	}
	
	/**
	 * Puts objs first, then args from pos onward, and returns null if either array is null. A pos
	 * past the end is clamped, leaving just objs. For args {a,b,c}, pos 1 and objs {x}, the result
	 * is {x,b,c}.
	 */
	public static Object[] popInsert(Object[]args, int pos, Object... objs) {
		if(args==null||objs==null)
			return null;
		
		if(pos>=args.length)
			pos=args.length;
		
		Object[]oo = new Object[args.length-pos+objs.length];
		
		System.arraycopy(args, pos, oo, objs.length, args.length-pos);
		System.arraycopy(objs, 0, oo, 0, objs.length);
		
		return oo;
	}
			
	public abstract boolean checkSystemFeature(Object ctx, String feature);

	/**
	 * _vinf holds flat pairs: a key followed by its first line of text, or by null when the value
	 * was null. Each further line of a value adds an empty key followed by that line. _maxw is the
	 * widest key that had a non-empty value and is used for padding in getText.
	 */
	public static class InfoText {
		private Vector<String>_vinf = new Vector<String>();
		private StringBuffer buffer = new StringBuffer();
		private String _br;
		private int _maxw = 0;
		
		public InfoText(String br) {
			_br = br;
		}
	
		public void clear() {
			buffer.setLength(0);
			_vinf.clear();
			_maxw = 0;
		}
	
		public void add(String key, String s) {
			if (key == null)
				key = "";
			_vinf.addElement(key);
	
			// A null value makes the key print alone as a heading. An empty value is stored as a
			// pair but does not widen _maxw.
			if (s == null) {
				_vinf.addElement(null);
				return;
			}
			if (s.length() == 0) {
				_vinf.addElement("");
				return;
			}
	
			int w = Util.getStringWidth(key);
			if(w>_maxw)
				_maxw = w;
			
			// Newlines are dropped and empty lines skipped, so "a\n\nb" yields the lines a and b.
			StringTokenizer stk = new StringTokenizer(s, "\n", false);

			_vinf.addElement(stk.hasMoreTokens() ? stk.nextToken() : "");
			
			// The empty key keeps entries in pairs, which getText depends on.
			while(stk.hasMoreTokens()) {
				_vinf.addElement("");
				_vinf.addElement(stk.nextToken());
			}
		}

		/**
		 * The argument c is ignored; the result is the raw flat list with keys and values
		 * interleaved and nulls kept.
		 */
		public String[] getTexts(String c) { 
		
			String[]ss = new String[_vinf.size()];
			for(int i=0; i<ss.length; i++) {
				ss[i] = _vinf.elementAt(i);
			}
			return ss;
		}
	
		public String getText(String c) {
			int max = _vinf.size();
			String s = "";
			// Reads two entries per step. A null value prints its key alone; otherwise the key is
			// padded to _maxw by Util.padLeft, followed by c and the value. Every row ends with
			// _br.
			for(int x=0; x<max;) {
				String title = _vinf.elementAt(x++);
				String ss = _vinf.elementAt(x++);
				if(ss==null) { 
					s = s + title + _br;
					continue;
				}
				s = s + Util.padLeft(title, _maxw) + c + ss + _br;
			}
			return s;
		}
	}
	
	public abstract void requestPermissions(int callType, Object reqCode, Object permissions, PermissionsRequestListener listener);

	public abstract String lang(int textId);

}
