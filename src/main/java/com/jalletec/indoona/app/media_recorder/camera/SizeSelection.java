/*
 * An immutable record of a rank, a camera size and its matched target size. The target getters
 * throw NullPointerException if the target size was null.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import android.hardware.Camera;

class SizeSelection {

	final int rank;

	final Camera.Size size;
	final Camera.Size targetSize;

	public SizeSelection(int rank, Camera.Size size, Camera.Size targetSize) {
		this.rank = rank;
		this.size = size;
		this.targetSize = targetSize;
	}

	public int getSizeHeight() {
		return size.height;
	}

	public int getTargetHeight() {
		return targetSize.height;
	}

	public int getTargetWidth() {
		return targetSize.width;
	}

	public int getSizeWidth() {
		return size.width;
	}

}
