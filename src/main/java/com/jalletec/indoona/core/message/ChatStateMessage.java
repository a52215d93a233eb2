/*
 * Wraps an incoming Smack message stanza that carries a chat-state extension and reduces it to one
 * of three states. fromStanza is the only way in: it returns null unless the chatstates extension
 * is present, and the private constructor then fixes the state once, with composing taking
 * precedence over paused.
 */
package com.jalletec.indoona.core.message;

import com.jalletec.indoona.core.e.extensions.ChatStateExtension;
import com.jalletec.indoona.core.e.extensions.ComposingState;
import com.jalletec.indoona.core.e.extensions.PausedState;

public class ChatStateMessage extends BaseStanza
{
	public static enum ChatState
	{
		UNKNOWN,
		COMPOSING,
		PAUSED,
	}
	
	private final ChatState state;
	
	public static ChatStateMessage fromStanza(org.jivesoftware.smack.packet.Message stanza)
	{
		org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("http://jabber.org/protocol/chatstates");
		if (extension == null || !(extension instanceof ChatStateExtension))
			return null;
		
		return new ChatStateMessage(stanza);
	}

	private ChatStateMessage(org.jivesoftware.smack.packet.Message stanza)
	{
		super(stanza);
		
		org.jivesoftware.smack.packet.PacketExtension composing = stanza.getExtension("composing", "http://jabber.org/protocol/chatstates");
		org.jivesoftware.smack.packet.PacketExtension paused = stanza.getExtension("paused", "http://jabber.org/protocol/chatstates");
		
		if (composing != null && composing instanceof ComposingState)
			state = ChatState.COMPOSING;
		else
		if (paused != null && paused instanceof PausedState) 
			state = ChatState.PAUSED;
		else
			state = ChatState.UNKNOWN;
	}

	public ChatState getState()
	{
		return state;
	}
	
	@Override
	public String getPacketId()
	{
		// The packet ID is replaced by the state's enum name, e.g. "COMPOSING", so every message
		// in the same state reports the same ID.
		return state.name();
	}
}
