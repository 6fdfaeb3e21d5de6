/*
 * Serializable textbook record with id, name, semester range, grade and a list of sections, read
 * through getters only; with no setters, its fields are filled by whatever deserializes it.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;
import java.util.List;

public class BookInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bookId;
	private String bookName;
	private String semesterRange;
	private String gradeName;
	private List<SectionInfo> sections;

	public String getBookId() {
		return this.bookId;
	}

	public String getBookName() {
		return this.bookName;
	}

	public String getSemesterRange() {
		return this.semesterRange;
	}

	public String getGradeName() {
		return this.gradeName;
	}

	public List<SectionInfo> getSections() {
		return this.sections;
	}
}
