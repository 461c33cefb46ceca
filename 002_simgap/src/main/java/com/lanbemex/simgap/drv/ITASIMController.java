/*
 * Stands for the SERVICE_INTERNAL_TELEPHONY_A service type but never reaches a card.
 * connectService reports ERROR_FUNCTION_NOT_SUPPORTED, openChannel and createTunnel return null,
 * close and initServiceInfo do nothing, and both service-info methods give fixed error text.
 */
package com.lanbemex.simgap.drv;

import com.lanbemex.simgap.SIMController;
import com.lanbemex.simgap.SIMControllerException;
import com.lanbemex.simgap.ui.UI;

public class ITASIMController extends SIMController {

	/**
	 * Private, so instances come only through getInstance; the constant passed to super fixes
	 * which service type this controller reports.
	 */
	private ITASIMController(UI ui) {
		super(SERVICE_INTERNAL_TELEPHONY_A, ui);
	}
	
	/**
	 * Builds a new controller on every call; no instance is shared.
	 */
	public static ITASIMController getInstance(UI ui) {
		return new ITASIMController(ui);
	}

	@Override
	public int connectService(Object ctxO, Object v) {
		return SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
	}

	@Override
	protected IChannelDriver openChannel(byte[] aid) {
		return null;
	}

	@Override
	protected void initServiceInfo() {
		
	}
	
	@Override
	protected int addServiceInfoItem(String title, String info, int status) {
		return 0;
	}
	
	@Override
	public void close() {
		
	}

	/**
	 * Returns null without throwing, so callers have to test the result before using it.
	 */
	@Override
	public ITunnel createTunnel(byte[]aidTar, byte[]tar) throws SIMControllerException {
		return null;
	}
	
	@Override
	public String getServiceInfoString() {
		return "Error: Function is not implemented in this version.";
	}

	private class CDriver implements IChannelDriver {
		
		@Override
		public int getChannelNumber() {
			return SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
		}

		@Override
		public int getATR(byte[] atr) {
			return SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
		}
		
		@Override
		public int getSelectResponse(byte[] fci) {
			return SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
		}

		@Override
		public int xchange(byte[] sb, int bufferSize) {
			return SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
		}

		@Override
		public int close() {
			return SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
		}
			
	}
	
	/**
	 * Gives the same message as getServiceInfoString, split into a title element and a message
	 * element.
	 */
	@Override
	public String[] getServiceInfo() {
		return new String[] {
				"Error", "Function is not implemented in this version."
				};
	}
}
