/*
 * Lists the girl face assets for the provider's current style. It keeps only file names beginning
 * with "01" and returns them as full asset paths.
 */
package com.galtelio.edu.zxapp.android.activity.segments.face;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GirlFaceSource implements FaceSource {

	private Context context;
	private FaceStyleProvider styleProvider;
	
	public GirlFaceSource(Context context, FaceStyleProvider styleProvider) {
		this.context = context;
		this.styleProvider = styleProvider;
	}

	@Override
	public String[] listFaces() throws IOException {
		// The style is read on each call, so changing the provider's value changes the folder
		// listed.
		String parentPath = "face/girl/" + styleProvider.getStyle();
		String[] faces = context.getAssets().list(parentPath);
		List<String> files = new ArrayList<String>(faces.length);
		for (String face: faces) {
			// Names keep their listing order; if none match, the result is an empty array.
			if (face.startsWith("01")) {
				files.add(parentPath + "/" + face);
			}
		}
		return files.toArray(new String[files.size()]);
	}

}
