/*
 * Message kinds for recorder handling. Each code equals the constant's ordinal, so reordering the
 * constants changes the codes.
 */
package com.jalletec.indoona.app.media_recorder;

public enum RecorderMessage {
	MESSAGE_WHAT_CONTROLS_DISABLE, MESSAGE_WHAT_CONTROLS_ENABLE, MESSAGE_WHAT_QUALITY_DISPLAY_SHOW, MESSAGE_WHAT_QUALITY_DISPLAY_HIDE,
	MESSAGE_WHAT_INVALID, MESSAGE_WHAT_BYTE_COUNTER_UPDATE;

	public int getCode() {
		return 0+ordinal();
	};
}
