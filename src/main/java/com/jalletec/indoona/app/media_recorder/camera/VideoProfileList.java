/*
 * A plain ArrayList of VideoProfile with no added behavior.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import java.util.ArrayList;

public class VideoProfileList extends ArrayList<VideoProfile>
{

}
