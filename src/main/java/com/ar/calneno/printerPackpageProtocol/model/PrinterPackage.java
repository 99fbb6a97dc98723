/*
 * Bundles a list of TicketPrinter entries with one PreferenciaDeImpresion value. The constructor
 * keeps the given list reference without copying it, so later changes by the caller show through
 * getTicketPrinters, and either argument may be null.
 */
package com.ar.calneno.printerPackpageProtocol.model;

import java.util.List;

public class PrinterPackage {

    private List<TicketPrinter> mTicketPrinters;

    public enum PreferenciaDeImpresion {
        MOSTRADOR,
        COCINA,
        ADICIONAL,
        TODAS
    }

    private PreferenciaDeImpresion mPreferenciaDeImpresion;

    public PrinterPackage(List<TicketPrinter> mTicketPrinters, PreferenciaDeImpresion mPreferenciaDeImpresion) {
        this.mTicketPrinters = mTicketPrinters;
        this.mPreferenciaDeImpresion = mPreferenciaDeImpresion;
    }

    public List<TicketPrinter> getTicketPrinters() {
        return mTicketPrinters;
    }

    public PreferenciaDeImpresion getPreferenciaDeImpresion() {
        return mPreferenciaDeImpresion;
    }
}
