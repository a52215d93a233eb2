/*
 * An FpsOption subclass that only passes its key and value to the parent.
 */
package com.jalletec.indoona.app.media_recorder.camera;

class FrameSizePair extends FpsOption {

	public FrameSizePair(int key, int value) {
		super(key, value);
	}

}
