/*
 * Represents a delivery receipt: a packet with a received extension in the
 * urn:xmpp:custom_receipts namespace whose Java class is ReceiptExtension.
 */
package com.jalletec.indoona.core.message;

import com.jalletec.indoona.core.e.extensions.ReceiptExtension;

public class ReceiptEvent extends BaseStanza {

    /**
     * Copied from the extension once, at construction, and null when the extension is missing or
     * has another class.
     */
    private final String receiptId;

    public static ReceiptEvent getTimestampFromStanza(org.jivesoftware.smack.packet.Message stanza) {
        org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("received", "urn:xmpp:custom_receipts");
        if (extension != null && extension instanceof ReceiptExtension) {
            return new ReceiptEvent(stanza);
        }

        return null;
    }

    /**
     * Protected, so subclasses can call it without going through the factory.
     */
    protected ReceiptEvent(org.jivesoftware.smack.packet.Message stanza) {
        super(stanza);

        org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("received", "urn:xmpp:custom_receipts");
        if (extension != null && extension instanceof ReceiptExtension) {
            this.receiptId = ((ReceiptExtension) extension).getReceiptId();
        } else {
            this.receiptId = null;
        }

    }

    public String getReceiptId() {
        return this.receiptId;
    }
}
