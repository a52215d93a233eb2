package com.jalletec.indoona.core.call;

import org.doubango.ngn.sip.NgnSipSession;

/**
 * Implemented by classes listening for call events like status updates.
 */
public interface CallEventListener 
{
	/**
	 * Called upon invite state updates.
	 * 
	 * @param type A type to let the handler identify the event.
	 * @param code A code to be processed by the event handler.
	 */

	public void onInviteState(final NgnSipSession.ConnectionState type, final short code);

    /**
     * Takes no arguments, unlike onInviteState, so implementers get no type or code here.
     */
    public void onCallReleased();
}
