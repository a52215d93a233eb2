/*
 * Extends CodecConfig with a profile, a level and a strict-mode flag. isCompatibleWith requires
 * equal width, height, profile, level, frame rate and bit rate, and also requires equal format
 * only when mode is true.
 */
package com.jalletec.indoona.app.media_recorder.camera;

public class VideoProfile extends CodecConfig {

	private int level;
	private int profile;

	private boolean strictMode = false;

	public VideoProfile(int format, int width, int height, int profile, int level, int frameRate, int bitRate) {
		super(format, width, height, frameRate, bitRate);

		setProfile(profile);
		setLevel(level);

	}

	public boolean isCompatibleWith(VideoProfile profile2, boolean mode) {
		boolean match = (width == profile2.getWidth() && height == profile2.getHeight() && profile == profile2.getProfile()
				&& level == profile2.getLevel() && frameRate == profile2.getFrameRate() && bitRate == profile2.getBitRate());
		// When mode is false, the format is ignored entirely.
		boolean formatMatch = (mode ? (format == profile2.getFormat()) : true);
		return match && formatMatch;
	}

	public int getLevel() {
		return level;
	}

	public int getProfile() {
		return profile;
	}

	public void setStrictMode(boolean strict) {
		strictMode = strict;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setProfile(int profile) {
		this.profile = profile;
	}

	public String toString() {
		return super.toString();
	}

}
