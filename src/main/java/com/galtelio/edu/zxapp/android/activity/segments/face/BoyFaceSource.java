/*
 * Lists the boy face assets for the provider's current style. It keeps only file names that begin
 * with "01" and returns each one as a full asset path.
 */
package com.galtelio.edu.zxapp.android.activity.segments.face;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BoyFaceSource implements FaceSource {

	private Context context;
	private FaceStyleProvider styleProvider;
	
	public BoyFaceSource(Context context, FaceStyleProvider styleProvider) {
		this.context = context;
		this.styleProvider = styleProvider;
	}

	@Override
	public String[] listFaces() throws IOException {
		// The style is read on every call, so the folder listed follows the provider's current
		// value.
		String parentPath = "face/boy/" + styleProvider.getStyle();
		String[] faces = context.getAssets().list(parentPath);
		List<String> files = new ArrayList<String>(faces.length);
		for (String face: faces) {
			// If nothing matches, the result is an empty array.
			if (face.startsWith("01")) {
				files.add(parentPath + "/" + face);
			}
		}
		return files.toArray(new String[files.size()]);
	}

}
