// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// Paper cut kinds; Full is written as ESC/POS GS V 0.
package com.starmicronics.stario10.starxpandcommand.printer;

public enum CutType {
    Full
}
