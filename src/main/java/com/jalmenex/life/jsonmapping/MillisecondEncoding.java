package com.jalmenex.life.jsonmapping;

/**
 * Property that defines how milliseconds should be encoded in the ISO date
 * format.
 * <p/>
 * ISO format will still be used, but the millisecond value itself depends on
 * this value.
 */
public enum MillisecondEncoding {
    /**
     * Always output milliseconds, as .000 if zero.
     */
    ALWAYS,

    /**
     * Never output milliseconds, even if available.
     */
    NEVER,

    /**
     * Only output milliseconds if non-zero.
     */
    NON_NULL
}
