package com.bradetor.Printer_Service.util;

/**
 * ESC/POS command bytes shared by the printer classes.
 */
public class Command {
    public static final byte ESC = 0x1B, GS = 0x1D, DLE = 0x10, EOT = 0x04, LF = 0x0A;

    /** LF: print and feed one line. */
    public static final byte[] LineFeed = {LF};
    /** ESC t 19: code page PC858, which has the euro sign. */
    public static final byte[] ESC_t_euro = {ESC, 't', 19};
    /** ESC t 16: code page WPC1252, the euro code page on HPRT printers. */
    public static final byte[] ESC_t_euro_HPRT = {ESC, 't', 16};
    public static final byte[] ESC_AlignLeft = {ESC, 'a', 0};
    public static final byte[] ESC_AlignCenter = {ESC, 'a', 1};
    public static final byte[] ESC_AlignRight = {ESC, 'a', 2};
    /** ESC E 1: bold on. */
    public static final byte[] ESC_N_BOLD = {ESC, 'E', 1};
    /** ESC G 1: double-strike on. */
    public static final byte[] ESC_N_DOBLE_SIZE = {ESC, 'G', 1};
    /** Bold and double-strike off. */
    public static final byte[] ESC_N_CANCEL_FORMAT = {ESC, 'E', 0, ESC, 'G', 0};
    /** ESC M n: character font A or B. */
    public static final byte[] FONT_A = {ESC, 'M', 0};
    public static final byte[] FONT_B = {ESC, 'M', 1};
    /** GS !: character size; the size byte follows (height in the low nibble, width in the high). */
    public static final byte[] GS_FormatSize = {GS, '!'};
    /** GS V 66 0: feed and partial cut. */
    public static final byte[] GS_Cut = {GS, 'V', 66, 0};
    /** ESC p 0 25 250: drawer kick pulse on pin 2. */
    public static final byte[] ESC_CashDrawer = {ESC, 'p', 0, 25, (byte) 250};
    /** DLE EOT n: real-time status (1 printer, 2 offline cause, 4 paper roll sensor). */
    public static final byte[] DLE_EOT_Printer = {DLE, EOT, 1};
    public static final byte[] DLE_EOT_Offline = {DLE, EOT, 2};
    public static final byte[] DLE_EOT_Paper = {DLE, EOT, 4};
}
