/*
 * Pairs an exam id with a list of PstArea entries; the list is kept and returned by reference, not
 * copied, and is null until set.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;
import java.util.List;

public class NotArranged implements Serializable {

	private static final long serialVersionUID = 7262324411578971414L;

	private String examId;
	private List<PstArea> pstAreas;

	public String getExamId() {
		return examId;
	}

	public void setExamId(String examId) {
		this.examId = examId;
	}

	public List<PstArea> getPstAreas() {
		return pstAreas;
	}

	public void setPstAreas(List<PstArea> pstAreas) {
		this.pstAreas = pstAreas;
	}
}
