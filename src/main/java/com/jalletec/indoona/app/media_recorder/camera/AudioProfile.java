/*
 * Bundles audio encoder settings (output format, channel count, sample rate and bit rate) and
 * offers ready-made presets. copy and clone both build a new instance holding the same four
 * values.
 */
package com.jalletec.indoona.app.media_recorder.camera;

public class AudioProfile extends ProfileBase
{

	/**
	 * The presets share output format 3 except MONO_8000. SAMPLE_11025_LOW and SAMPLE_11025 carry
	 * identical values.
	 */
	public static final AudioProfile SAMPLE_22050 = new AudioProfile(3, 1, 22050, 12000);
	public static final AudioProfile SAMPLE_11025_LOW = new AudioProfile(3, 1, 11025, 12000);
	public static final AudioProfile SAMPLE_11025 = new AudioProfile(3, 1, 11025, 12000);
	public static final AudioProfile HIGH_44100 = new AudioProfile(3, 1, 44100, 64000);
	public static final AudioProfile NARROW_8000 = new AudioProfile(3, 1, 8000, 8000);
	public static final AudioProfile MONO_8000 = new AudioProfile(1, 1, 8000, 8000);
	public int bitRate = 0;
	public int channels = 0;
	public int outputFormat = 0;
	public int sampleRate = 0;

	public AudioProfile() {
	}

	public AudioProfile(int outputFormat, int channels, int sampleRate, int bitRate) {
		this.outputFormat = outputFormat;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitRate = bitRate;
	}

	public AudioProfile copy() {
		return new AudioProfile(outputFormat, channels, sampleRate, bitRate);
	}

	/**
	 * clone delegates to copy instead of Object.clone, so no CloneNotSupportedException can arise.
	 */
	public Object clone() {
		return this.copy();
	}
}
