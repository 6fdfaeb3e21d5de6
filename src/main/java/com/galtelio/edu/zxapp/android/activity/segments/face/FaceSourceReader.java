/*
 * Asks the given source for its face paths and returns them unchanged.
 */
package com.galtelio.edu.zxapp.android.activity.segments.face;

import java.io.IOException;

public class FaceSourceReader {

	public String[] readFaces(FaceSource source) throws IOException {
		return source.listFaces();
	}

}
