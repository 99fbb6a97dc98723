// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// Which printer a StarPrinter talks to: for Usb the identifier is the UsbDevice name (e.g. /dev/bus/usb/001/002).
package com.starmicronics.stario10;

public class StarConnectionSettings {
    private final InterfaceType interfaceType;
    private final String identifier;

    /** autoSwitch has no effect here: a USB printer is always reached through the one interface. */
    public StarConnectionSettings(InterfaceType interfaceType, String identifier, boolean autoSwitch) {
        if (interfaceType == null || identifier == null) throw new IllegalArgumentException("interfaceType and identifier are required");
        this.interfaceType = interfaceType;
        this.identifier = identifier;
    }

    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    public String getIdentifier() {
        return identifier;
    }
}
