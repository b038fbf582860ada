package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the maps SDK's MapsInitializer (the real map renderer is not available here): the
 * stand-in map needs no set-up, so initialize does nothing.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
