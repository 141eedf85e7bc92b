package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's banner size: only the size the screens ask for.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
