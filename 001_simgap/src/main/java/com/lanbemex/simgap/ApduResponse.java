/*
 * Single-method callback that receives a response as a byte array.
 */
package com.lanbemex.simgap;

public interface ApduResponse {
	public abstract void apduResponse(byte[] response);
}
