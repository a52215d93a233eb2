package com.jalletec.indoona.app.media_recorder.camera;

/**
 * A wanted video profile: a size rank, a frame-rate row and a quality level, each an index into
 * CameraConfig's tables.
 */
class ProfileSpec {

	final int sizeRank;
	final int fpsIndex;
	final int qualityIndex;

	public ProfileSpec(int sizeRank, int fpsIndex, int qualityIndex) {
		this.sizeRank = sizeRank;
		this.fpsIndex = fpsIndex;
		this.qualityIndex = qualityIndex;
	}

}
