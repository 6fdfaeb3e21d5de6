/*
 * Lists the face assets in the fixed common folder. It keeps only names that begin with "01" and
 * prefixes each with that folder to form a full asset path.
 */
package com.galtelio.edu.zxapp.android.activity.segments.face;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommonFaceSource implements FaceSource {

	private Context context;
	
	public CommonFaceSource(Context context) {
		this.context = context;
	}

	@Override
	public String[] listFaces() throws IOException {
		String[] faces = context.getAssets().list("face/common/common");
		List<String> files = new ArrayList<String>(faces.length);
		for (String face: faces) {
			if (face.startsWith("01")) {
				// The prefix matches the folder listed above, so each entry is a complete asset
				// path.
				files.add("face/common/common/" + face);
			}
		}
		return files.toArray(new String[files.size()]);
	}

}
