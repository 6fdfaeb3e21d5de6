/*
 * Bundles an exam id, an Examination, license strings and the student for an upload. student has a
 * getter but no setter, unlike the other three fields.
 */
package com.galtelio.edu.zxapp.model;

public class UploadExamInfo {

	private String examId;
	private Examination exam;
	private String[] licenses;
	private StudentInfo student;

	public String getExamId() {
		return this.examId;
	}

	public void setExamId(String examId) {
		this.examId = examId;
	}

	public Examination getExam() {
		return this.exam;
	}

	public void setExam(Examination exam) {
		this.exam = exam;
	}

	public String[] getLicenses() {
		return this.licenses;
	}

	public void setLicenses(String[] licenses) {
		this.licenses = licenses;
	}

	public StudentInfo getStudent() {
		return this.student;
	}
}
