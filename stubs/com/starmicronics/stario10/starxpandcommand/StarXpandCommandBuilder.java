// Stand-in for the Star StarIO10 SDK (not served by any registry): only the members this app calls, written from its call sites.
// Joins its documents into the command string that StarPrinter.printAsync sends.
package com.starmicronics.stario10.starxpandcommand;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StarXpandCommandBuilder {
    private final List<DocumentBuilder> documents = new ArrayList<>();

    public StarXpandCommandBuilder addDocument(DocumentBuilder document) {
        if (document == null) throw new IllegalArgumentException("document is required");
        documents.add(document);
        return this;
    }

    /** The ESC/POS bytes of every document, one char per byte (ISO-8859-1), read when this is called. */
    public String getCommands() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (DocumentBuilder document : documents) {
            byte[] bytes = document.toBytes();
            out.write(bytes, 0, bytes.length);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
