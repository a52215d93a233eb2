package com.jalletec.indoona.app.media_recorder.camera;

/**
 * A row of the video size table: width, height and the rank (capacity) that profiles refer to.
 */
class SizeOption {

	final int width;
	final int height;
	final int capacity;

	public SizeOption(int width, int height, int capacity) {
		this.width = width;
		this.height = height;
		this.capacity = capacity;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getValue() {
		return capacity;
	}

}
