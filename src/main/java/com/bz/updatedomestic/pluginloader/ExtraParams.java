package com.bz.updatedomestic.pluginloader;

/**
 * Holds shared static settings; gameId is non-final and reassignable anywhere.
 */
public class ExtraParams {
    // Game ID registered with the platform SDK
    public static String gameId = "YOUR_GAME_ID";

}
