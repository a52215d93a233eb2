/*
 * Wraps a camera size with an aspect ratio and a target size that is chosen later. Entries are
 * ordered by area, then width, then height. Each step divides the two values and maps the quotient
 * to -1, 0 or 1 through sign, so only equal values give 0.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import android.hardware.Camera;

class CameraEntry implements Comparable {

	public final Camera.Size size;
	public final double aspectRatio;
	/**
	 * Stays null until setTargetSize is called.
	 */
	public Camera.Size targetSize;

	public CameraEntry(Camera.Size size, double aspectRatio) {
		this.size = size;
		this.aspectRatio = aspectRatio;
	}

	@Override
	public int compareTo(Object another) {
		return this.compareWith((CameraEntry) another);
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	public int getHeight() {
		return size.height;
	}

	public double getArea() {
		return size.width * size.height;
	}

	public int getWidth() {
		return size.width;
	}

	public void setTargetSize(Camera.Size size2) {
		targetSize = size2;

	}

	public String toString() {
		return "[" + getArea() + ":" + getWidth() + ":" + getHeight() + "]";
	}

	// Orders by area, then by width, then by height
	public int compareWith(CameraEntry entry2) {
		int result = 0;

		// Example: 640x480 against 320x240 gives an area quotient of 307200/76800 = 4, so sign
		// returns 1 and the larger entry sorts later.
		int res1 = sign(this.getArea() / entry2.getArea());
		int res2 = sign((double) this.getWidth() / entry2.getWidth());
		int res3 = sign((double) this.getHeight() / entry2.getHeight());

		if (res1 != 0) {
			result = res1;
		} else {
			if (res2 != 0) {
				result = res2;
			} else {
				result = res3;
			}
		}

		return result;
	}

	/**
	 * The rank is supplied by the caller, not taken from the entry.
	 */
	static SizeSelection toSizeSelection(int rank, CameraEntry entry) {
		return new SizeSelection(rank, entry.size, entry.targetSize);

	}

	/**
	 * The result is -1 below 1 and 1 above 1. Exactly 1 and NaN both fall through to 0.
	 */
	int sign(double indiff) {
		if (indiff < 1)
			return -1;
		if (indiff > 1)
			return 1;
		return 0;
	}

}
