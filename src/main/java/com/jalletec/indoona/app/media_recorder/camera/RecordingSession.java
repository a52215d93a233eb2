/*
 * A plain holder whose public fields are read and written directly; nothing checks their values,
 * and the empty constructor leaves every field at zero until a caller sets it.
 */
package com.jalletec.indoona.app.media_recorder.camera;

/**
 * The settings a recording runs with, as CameraConfig.buildVideoSize chooses them.
 */
public class RecordingSession {

	public int width;
	public int height;
	public int frameRate;
	public int bitRate;
	public int mediaOptions;
	public int format;
	public int profile;
	public int level;

	public RecordingSession() {
	}

	public RecordingSession(int width, int height, int frameRate, int bitRate, int mediaOptions, int format,
			int profile, int level) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
		this.mediaOptions = mediaOptions;
		this.format = format;
		this.profile = profile;
		this.level = level;
	}

}
