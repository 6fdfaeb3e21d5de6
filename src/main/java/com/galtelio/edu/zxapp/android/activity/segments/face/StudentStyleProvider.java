/*
 * Always supplies the style "student", so the face sources list that subfolder.
 */
package com.galtelio.edu.zxapp.android.activity.segments.face;

public class StudentStyleProvider implements FaceStyleProvider {
	
	public StudentStyleProvider() {
	}

	@Override
	public String getStyle() {
		return "student";
	}

}
