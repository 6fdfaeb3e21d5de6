/*
 * Supplies the style name that the face sources use as an asset subfolder.
 */
package com.galtelio.edu.zxapp.android.activity.segments.face;

public interface FaceStyleProvider {

	public String getStyle();
}
