/*
 * Gathers one exam as seen for a student and class: identifiers, names, state strings, timing, the
 * paper it uses, and the student's score, correct-question count and class rank. It also holds
 * audit and attendance counts. It is a plain serializable bean: every setter stores its argument
 * as given and every getter returns the field. No rules link the fields, and the nested ExamPaper
 * travels with the object when it is serialized.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;

public class Examination implements Serializable {

	private static final long serialVersionUID = 1959270959624898290L;

	/**
	 * Start, date and check times are long, while examEndTime and systemDate are int; each is
	 * stored exactly as set, with no unit conversion between them.
	 */
	private long examStartTime;
	private long examDate;
	private int examEndTime;
	private long checkTime;

	private String examId;
	private String examName;
	/**
	 * examState and status are two independent strings; nothing here ties either of them to the
	 * ExamStatus enum values.
	 */
	private String examState;
	private String examTypeId;
	private String examTypeName;
	private String extent;
	private String paperId;
	private String serviceId;
	private String status;
	private String type;
	/**
	 * Held by reference; because ExamPaper is Serializable, serializing an Examination also writes
	 * this nested paper, or null when it is unset.
	 */
	private ExamPaper examPaper;

	private String disciplineId;
	private String service;
	private String penUseStatus;
	/**
	 * The student's float score for this exam is separate from the paper's own score, and nothing
	 * checks that it stays within it.
	 */
	private float studentScore;
	private int systemDate;
	/**
	 * Not checked against the paper's questionNum, so it can exceed that count if set that way.
	 */
	private int rightQuesCount;
	/**
	 * readState is a plain int code; this class defines no mapping for its values.
	 */
	private int readState;
	/**
	 * Audit and total student counts are stored separately, so the audited count is never checked
	 * against the total.
	 */
	private int overExamAuditStuNum;
	private int totalExamStuNum;
	/**
	 * Raw int code rather than the OffLineStatus enum; compare it with OffLineStatus.getValue(),
	 * where 0 is UnPick and 6 is Check.
	 */
	private int offLineStatus;
	private String sectionName;// 年级班级名称 例：二年级一班
	private String parSectionName;// 上层（学校）名称
	private String sectionId;
	private int stuScoreRankInClass;//学生得分班级排名
	private String classId;
	/**
	 * classId is set here and read through getClassId at the end of the class; it is independent
	 * of sectionId and sectionName.
	 */
	public void setClassId(String classId) {
		this.classId = classId;
	}

	public void setDisciplineId(String disciplineId) {
		this.disciplineId = disciplineId;
	}

	public String getDisciplineId() {
		return this.disciplineId;
	}

	public void setExamDate(long examDate) {
		this.examDate = examDate;
	}

	public long getExamDate() {
		return this.examDate;
	}

	public void setExamEndTime(int examEndTime) {
		this.examEndTime = examEndTime;
	}

	public int getExamEndTime() {
		return this.examEndTime;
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

	public void setExamPaper(ExamPaper examPaper) {
		this.examPaper = examPaper;
	}

	public ExamPaper getExamPaper() {
		return this.examPaper;
	}

	public void setExamStartTime(long examStartTime) {
		this.examStartTime = examStartTime;
	}

	public long getExamStartTime() {
		return this.examStartTime;
	}

	public void setExamState(String examState) {
		this.examState = examState;
	}

	public String getExamState() {
		return this.examState;
	}

	public void setExamTypeId(String examTypeId) {
		this.examTypeId = examTypeId;
	}

	public String getExamTypeId() {
		return this.examTypeId;
	}

	public void setExamTypeName(String examTypeName) {
		this.examTypeName = examTypeName;
	}

	public String getExamTypeName() {
		return this.examTypeName;
	}

	public void setExtent(String extent) {
		this.extent = extent;
	}

	public String getExtent() {
		return this.extent;
	}

	public void setOffLineStatus(int offLineStatus) {
		this.offLineStatus = offLineStatus;
	}

	public int getOffLineStatus() {
		return this.offLineStatus;
	}

	public void setOverExamAuditStuNum(int overExamAuditStuNum) {
		this.overExamAuditStuNum = overExamAuditStuNum;
	}

	public int getOverExamAuditStuNum() {
		return this.overExamAuditStuNum;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public String getPaperId() {
		return this.paperId;
	}

	public void setPenUseStatus(String penUseStatus) {
		this.penUseStatus = penUseStatus;
	}

	public String getPenUseStatus() {
		return this.penUseStatus;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getService() {
		return this.service;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceId() {
		return this.serviceId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return this.status;
	}

	public void setSystemDate(int systemDate) {
		this.systemDate = systemDate;
	}

	public int getSystemDate() {
		return this.systemDate;
	}

	public void setTotalExamStuNum(int totalExamStuNum) {
		this.totalExamStuNum = totalExamStuNum;
	}

	public int getTotalExamStuNum() {
		return this.totalExamStuNum;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public float getStudentScore() {
		return studentScore;
	}

	public void setStudentScore(float studentScore) {
		this.studentScore = studentScore;
	}

	public int getRightQuesCount() {
		return rightQuesCount;
	}

	public void setRightQuesCount(int rightQuesCount) {
		this.rightQuesCount = rightQuesCount;
	}

	public int getReadState() {
		return readState;
	}

	public void setReadState(int readState) {
		this.readState = readState;
	}

	public long getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(long checkTime) {
		this.checkTime = checkTime;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getParSectionName() {
		return parSectionName;
	}

	public void setParSectionName(String parSectionName) {
		this.parSectionName = parSectionName;
	}

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

	public int getStuScoreRankInClass() {
		return stuScoreRankInClass;
	}

	public void setStuScoreRankInClass(int stuScoreRankInClass) {
		this.stuScoreRankInClass = stuScoreRankInClass;
	}

	public String getClassId() {
		return classId;
	}
}
