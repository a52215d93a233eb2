package com.jalletec.indoona.app.media_recorder.camera;

/**
 * A frame rate (the key) and its row index in the frame-rate table (the value).
 */
class FpsOption {

	private final int key;
	private final int value;

	public FpsOption(int key, int value) {
		this.key = key;
		this.value = value;
	}

	public int getKey() {
		return key;
	}

	public int getValue() {
		return value;
	}

	public int getFps() {
		return key;
	}

	public int getIndex() {
		return value;
	}

}
