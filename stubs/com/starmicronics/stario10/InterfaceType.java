// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// The only transport this app uses.
package com.starmicronics.stario10;

public enum InterfaceType {
    Usb
}
