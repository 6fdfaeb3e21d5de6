/*
 * Serializable class and school identity for a student: class id and name plus school id and name,
 * all read-only.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;

public class StudentClassInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String classId;
	private String className;
	private String schoolId;
	private String schoolName;

	public String getClassId() {
		return this.classId;
	}

	public String getClassName() {
		return this.className;
	}

	public String getSchoolId() {
		return this.schoolId;
	}

	public String getSchoolName() {
		return this.schoolName;
	}
}
