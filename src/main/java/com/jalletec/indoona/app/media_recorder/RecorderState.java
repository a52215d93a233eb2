/*
 * Enumerates recorder states; only IDLE is defined.
 */
package com.jalletec.indoona.app.media_recorder;

public enum RecorderState {
	IDLE;
}
