// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// Makes the discovery manager for the given interface types.
package com.starmicronics.stario10;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class StarDeviceDiscoveryManagerFactory {
    private StarDeviceDiscoveryManagerFactory() {
    }

    public static StarDeviceDiscoveryManager create(List<InterfaceType> interfaceTypes, Context context) {
        if (interfaceTypes == null || interfaceTypes.isEmpty() || context == null) {
            throw new IllegalArgumentException("interfaceTypes and context are required");
        }
        return new StarDeviceDiscoveryManager(new ArrayList<>(interfaceTypes), context);
    }
}
