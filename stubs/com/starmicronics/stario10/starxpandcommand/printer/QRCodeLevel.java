// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// QR error correction levels, in the order ESC/POS numbers them (48 + ordinal).
package com.starmicronics.stario10.starxpandcommand.printer;

public enum QRCodeLevel {
    L, M, Q, H
}
