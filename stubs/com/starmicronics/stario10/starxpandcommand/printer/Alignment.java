// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// Text alignment; the app only keeps it to pad its own text lines.
package com.starmicronics.stario10.starxpandcommand.printer;

public enum Alignment {
    Left, Center, Right
}
