/*
 * Pairs a bits-per-pixel figure with an integer level. It also predefines bits-per-pixel constants
 * for common frame sizes, frame rates and bit rates, computed once at class load.
 */
package com.jalletec.indoona.app.media_recorder.camera;

class QualityLevel {

	private static final String TAG = QualityLevel.class.getName();

	/**
	 * Worked value: 64 kbps at 176x144 and 15 fps gives 64000/176/144/15 ≈ 0.168 bits per pixel.
	 */
	public static final double QCIF_64K = computeBitsPerPixel(176d, 144d, 15d, 64d);
	public static final double QCIF_128K = computeBitsPerPixel(176, 144, 15, 128);
	/**
	 * Some constants are boxed Double rather than double. Comparing them with == against another
	 * Double compares references, not values.
	 */
	public static final Double QVGA_384K = computeBitsPerPixel(320, 240, 15, 384);
	public static final double CIF_384K = computeBitsPerPixel(352, 288, 15, 384);
	public static final Double WQVGA_384K = computeBitsPerPixel(432, 240, 15, 384);
	public static final Double WQVGA_512K_20 = computeBitsPerPixel(432, 240, 20, 512);
	public static final Double HVGA_512K_20 = computeBitsPerPixel(480, 360, 20, 512);
	public static final double HVGA_512K_30 = computeBitsPerPixel(480, 360, 30, 512);
	public static final double VGA_384K = computeBitsPerPixel(640, 480, 15, 384);
	public static final double VGA_512K = computeBitsPerPixel(640, 480, 15, 512);
	public static final double VGA_768K = computeBitsPerPixel(640, 480, 15, 768);
	public static final double HD720_2000K = computeBitsPerPixel(1280, 720, 30, 2000);

	private final double bitsPerPixel;

	private final int level;

	public QualityLevel(double bitsPerPixel, int level) {

		this.bitsPerPixel = bitsPerPixel;
		this.level = level;
	}

	// bitRate is in kbps
	private static double computeBitsPerPixel(double width, double height, double frameRate, double bitRate) {
		// Multiplying by 1000 turns kbps into bits per second. Example: VGA_512K gives
		// 512000/640/480/15 ≈ 0.111.
		return 1000 * bitRate / width / height / frameRate;
	}

	public double getBitsPerPixel() {
		return bitsPerPixel;
	}

	public int getLevel() {
		return level;
	}

}
