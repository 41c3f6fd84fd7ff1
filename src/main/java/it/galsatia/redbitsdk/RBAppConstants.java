package it.galsatia.redbitsdk;

public class RBAppConstants {
    // how long (ms) the cached campaigns JSON is used: a day
    public static final long kJsonCacheLimit = 24 * 60 * 60 * 1000L;
}
