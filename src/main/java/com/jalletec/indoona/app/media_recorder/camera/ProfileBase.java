/*
 * An empty base class with only a no-argument constructor; AudioProfile extends it.
 */
package com.jalletec.indoona.app.media_recorder.camera;

public class ProfileBase {

	public ProfileBase() {
	}

}
