package com.lanbemex.simgap;

/**
 * This is a the sim response class
 */
public class SimResp {
    /**
     * Public fields with no constructor; a new instance holds 0 and null.
     */
    public int respCode;
    public byte[] respArray;
}
