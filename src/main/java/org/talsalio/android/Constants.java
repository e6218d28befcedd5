/*
 * Speex mode ids; create() accepts SPEEX_MODEID_NB up to SPEEX_NB_MODES, exclusive.
 */
package org.talsalio.android;

/**
 * Constantes relatives à SPEEX
 */
public class Constants {
    public static int SPEEX_MODEID_NB = 0;
    public static int SPEEX_MODEID_WB = 1;
    public static int SPEEX_MODEID_UWB = 2;
    /**
     * Mode count, not a mode: create() rejects 3.
     */
    public static int SPEEX_NB_MODES = 3;
}
