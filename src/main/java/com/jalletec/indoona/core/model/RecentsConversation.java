/*
 * Conversation with a fixed key that keeps an ordered list of user addresses, most recent first,
 * and always reports itself hidden.
 */
package com.jalletec.indoona.core.model;

public class RecentsConversation extends Conversation {

    /**
     * Every instance shares this key, so all instances are equal under Conversation.equals.
     */
    public static final String RECENTS_KEY = RecentsConversation.class.getCanonicalName()+".ID_RECENTS";

    public RecentsConversation() {
        super(RECENTS_KEY);
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    public void moveToFront(String userAddress) {
        // Removes the first match, then inserts at the front: [a, b, c] with c gives [c, a, b]. An
        // address not yet present is simply added at the front.
        participants.remove(userAddress);
        participants.add(0, userAddress);
    }
}
