/*
 * Describes one exercise or homework record for a student: ids and names for the exam, discipline
 * and type, timing, state codes, question counts, correct count, section names and the list of
 * question sources. It is a serializable bean whose accessors only store and return fields. No
 * method derives one value from another, so counts and times stay exactly as the caller set them.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;
import java.util.List;

public class Exerh implements Serializable {

	private static final long serialVersionUID = 1746312782952744500L;

	/**
	 * The field and its accessors keep the spelling anserway, so any code that maps properties by
	 * name must use it as written.
	 */
	private String anserway;
	/**
	 * startTime and uploadTime are long while endTime is int; each is stored as given, with no
	 * conversion and no check that start comes before end.
	 */
	private long startTime;
	private int endTime;
	/**
	 * exerState and status are separate int codes; nothing here defines their values or keeps them
	 * in step.
	 */
	private int exerState;
	/**
	 * totalQuesNum and questionCount are two independent counts; neither setter updates the other,
	 * so both must be set whenever either changes.
	 */
	private int totalQuesNum;
	private int status;
	private String detailId;
	private String disciplineId;
	private String disciplineName;
	private String examId;
	private String examName;
	private String exerMark;
	private String exerTypeId;
	private String exerTypeName;
	private String extent;
	private String paperId;
	private int questionCount;
	/**
	 * The correct-answer count is not checked against either question count, so a value of 12 with
	 * 10 questions is accepted.
	 */
	private int rightQuesNum;
	private String sectionName;
	private long uploadTime;
	private String parSectionName;

	/**
	 * The list is stored and returned by reference, so a caller's edits show in this object;
	 * serialization succeeds only if every element is itself serializable.
	 */
	private List<ExerhomeQuestionSource> exerhomeQuestionSourceList;

	public void setAnserway(String anserway) {
		this.anserway = anserway;
	}

	public String getAnserway() {
		return this.anserway;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public String getDetailId() {
		return this.detailId;
	}

	public void setDisciplineId(String disciplineId) {
		this.disciplineId = disciplineId;
	}

	public String getDisciplineId() {
		return this.disciplineId;
	}

	public void setDisciplineName(String disciplineName) {
		this.disciplineName = disciplineName;
	}

	public String getDisciplineName() {
		return this.disciplineName;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getEndTime() {
		return this.endTime;
	}

	public void setExamId(String examId) {
		this.examId = examId;
	}

	public String getExamId() {
		return this.examId;
	}

	public void setExamName(String examName) {
		this.examName = examName;
	}

	public String getExamName() {
		return this.examName;
	}

	public void setExerMark(String exerMark) {
		this.exerMark = exerMark;
	}

	public String getExerMark() {
		return this.exerMark;
	}

	public void setExerState(int exerState) {
		this.exerState = exerState;
	}

	public int getExerState() {
		return this.exerState;
	}

	public void setExerTypeId(String exerTypeId) {
		this.exerTypeId = exerTypeId;
	}

	public String getExerTypeId() {
		return this.exerTypeId;
	}

	public void setExerTypeName(String exerTypeName) {
		this.exerTypeName = exerTypeName;
	}

	public String getExerTypeName() {
		return this.exerTypeName;
	}

	public List<ExerhomeQuestionSource> getExerhomeQuestionSourceList() {
		return exerhomeQuestionSourceList;
	}

	public void setExerhomeQuestionSourceList(List<ExerhomeQuestionSource> exerhomeQuestionSourceList) {
		this.exerhomeQuestionSourceList = exerhomeQuestionSourceList;
	}

	public void setExtent(String extent) {
		this.extent = extent;
	}

	public String getExtent() {
		return this.extent;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public String getPaperId() {
		return this.paperId;
	}

	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}

	public int getQuestionCount() {
		return this.questionCount;
	}

	public void setRightQuesNum(int rightQuesNum) {
		this.rightQuesNum = rightQuesNum;
	}

	public int getRightQuesNum() {
		return this.rightQuesNum;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}

	public void setTotalQuesNum(int totalQuesNum) {
		this.totalQuesNum = totalQuesNum;
	}

	public int getTotalQuesNum() {
		return this.totalQuesNum;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getParSectionName() {
		return parSectionName;
	}

	public void setParSectionName(String parSectionName) {
		this.parSectionName = parSectionName;
	}

}
