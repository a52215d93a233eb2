/*
 * Holds one mutable global flag, enabled, which starts as true.
 */
package com.jalletec.indoona.app.media_recorder;

public class RecorderSettings {
	public static boolean enabled=true;
}
