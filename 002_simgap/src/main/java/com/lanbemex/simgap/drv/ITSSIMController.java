/*
 * Mirrors the other internal telephony controller for the SERVICE_INTERNAL_TELEPHONY_S type.
 * Connecting reports ERROR_FUNCTION_NOT_SUPPORTED, channel and tunnel requests yield null,
 * addServiceInfoItem returns 0, and the info methods return a fixed error text.
 */
package com.lanbemex.simgap.drv;

import com.lanbemex.simgap.SIMController;
import com.lanbemex.simgap.SIMControllerException;
import com.lanbemex.simgap.ui.UI;

public class ITSSIMController extends SIMController {

	/**
	 * Only getInstance can call this; super receives the service type constant that identifies
	 * this controller.
	 */
	private ITSSIMController(UI ui) {
		super(SERVICE_INTERNAL_TELEPHONY_S, ui);
	}

	/**
	 * Each call yields a separate new controller.
	 */
	public static ITSSIMController getInstance(UI ui) {
		return new ITSSIMController(ui);
	}
	
	
	@Override
	public int connectService(Object v1, Object v2) {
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
	protected int addServiceInfoItem(String tt, String s, int code) {
		return 0;
	}
	
	@Override
	public void close() {
		
	}

	/**
	 * No tunnel is built and no exception thrown; a null result is the only signal.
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
	 * Same text as getServiceInfoString, with the title and the message as separate array
	 * elements.
	 */
	@Override
	public String[] getServiceInfo() {
		return new String[] {
				"Error", "Function is not implemented in this version."
				};
	}
}
