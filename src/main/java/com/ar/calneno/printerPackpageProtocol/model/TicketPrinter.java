/*
 * Pairs the ordered list of TicketFormatToPrint elements for one ticket with the
 * SalidaDeImpresionEnum output it targets. PrinterPackage holds a list of these, and the list here
 * is stored and returned by reference, not copied.
 */
package com.ar.calneno.printerPackpageProtocol.model;

import java.util.List;

public class TicketPrinter {
    public enum SalidaDeImpresionEnum {
        PRINCIPAL,
        SECUNDARIA,
        ADICIONAL
    }

    private List<TicketFormatToPrint> mTicketFormatToPrintList;
    private SalidaDeImpresionEnum mSalidaDeImpresion;

    public TicketPrinter(List<TicketFormatToPrint> mTicketFormatToPrintList, SalidaDeImpresionEnum mSalidaDeImpresion) {
        this.mTicketFormatToPrintList = mTicketFormatToPrintList;
        this.mSalidaDeImpresion = mSalidaDeImpresion;
    }

    public List<TicketFormatToPrint> getPrinterModelList() {
        return mTicketFormatToPrintList;
    }

    public SalidaDeImpresionEnum getSalidaDeImpresion() {
        return mSalidaDeImpresion;
    }
}
