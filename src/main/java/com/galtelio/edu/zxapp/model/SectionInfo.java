/*
 * Serializable top-level section with the same fields as SectionChildrenInfo; its children list
 * holds the nested tree below it.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;
import java.util.List;

public class SectionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sectionId;
	private String sectionName;
	private String bookId;
	private List<SectionChildrenInfo> children;

	public String getSectionId() {
		return this.sectionId;
	}

	public String getSectionName() {
		return this.sectionName;
	}

	public String getBookId() {
		return this.bookId;
	}

	public List<SectionChildrenInfo> getChildren() {
		return this.children;
	}
}
