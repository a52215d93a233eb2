/*
 * Abstract base holding the codec format, frame size, frame rate and bit rate. Format and size
 * have no setters, while frame rate and bit rate can be changed after construction.
 */
package com.jalletec.indoona.app.media_recorder.camera;

public abstract class CodecConfig {

	private static final String TAG = CodecConfig.class.getCanonicalName();
	protected int bitRate = 0;
	protected int format;
	protected int frameRate = 0;
	protected int height = 0;
	protected int width = 0;

	public CodecConfig(int format, int width, int height, int frameRate, int bitRate) {
		this.format = format;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getBitRate() {
		return bitRate;
	}

	public int getHeight() {
		return height;
	}

	public int getFormat() {
		return format;
	}

	public int getWidth() {
		return width;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public String toString() {
		// The pattern skips argument 1 (format), so the output reads, for example, "640 x 480 (15
		// frameRate) @ 512000 bps".
		return String.format("%2$s x %3$s (%4$s frameRate) @ %5$s bps", format, width, height, frameRate, bitRate);
	}

}
