/*
 * Contract for a source that lists face asset paths and may fail with an IOException.
 */
package com.galtelio.edu.zxapp.android.activity.segments.face;

import java.io.IOException;

public interface FaceSource {

	public String[] listFaces() throws IOException;
	
}
