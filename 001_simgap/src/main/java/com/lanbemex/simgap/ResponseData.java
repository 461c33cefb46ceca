/*
 * Holds response bytes with total, current and session counters.
 */
package com.lanbemex.simgap;

public class ResponseData {
	
	byte[] data;
	int total;
	int current;
	int session;
}
