// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// One print job: ESC @ (initialize printer) followed by the commands of its printer builders.
package com.starmicronics.stario10.starxpandcommand;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DocumentBuilder {
    private final List<PrinterBuilder> printers = new ArrayList<>();

    public DocumentBuilder addPrinter(PrinterBuilder printer) {
        if (printer == null) throw new IllegalArgumentException("printer is required");
        printers.add(printer);
        return this;
    }

    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('@');
        for (PrinterBuilder printer : printers) {
            byte[] bytes = printer.toBytes();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }
}
