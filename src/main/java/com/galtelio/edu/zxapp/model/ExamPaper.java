/*
 * Holds one exam paper's descriptive data as a serializable bean that Examination can carry inside
 * itself: ids, type, question count, score, difficulty, authority, timestamps and usage count.
 * Every accessor only stores or returns its field. Nothing checks ranges, nulls or consistency, so
 * questionNum and score may disagree with the paper's real content.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;

public class ExamPaper implements Serializable {

	/**
	 * Fixed id keeps serialized papers readable while the field set stays compatible.
	 */
	private static final long serialVersionUID = -5020221497087053381L;

	private String status;
	private String paperId;
	private String paperType;
	private int questionNum;
	/**
	 * The score is a float, so fractional values such as 2.5 are kept, but sums of many scores can
	 * drift in the last digits.
	 */
	private float score;
	private String paperNum;
	/**
	 * Both timestamps here are int fields, unlike the long times kept on Examination, and no unit
	 * conversion is applied.
	 */
	private int lastModifyTime;
	private String authority;
	private int createTime;
	private String creatorId;
	private int difficult;
	private String disciplineId;
	private String title;
	private int useTimes;

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public String getAuthority() {
		return this.authority;
	}

	public void setCreateTime(int createTime) {
		this.createTime = createTime;
	}

	public int getCreateTime() {
		return this.createTime;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorId() {
		return this.creatorId;
	}

	public void setDifficult(int difficult) {
		this.difficult = difficult;
	}

	public int getDifficult() {
		return this.difficult;
	}

	public void setDisciplineId(String disciplineId) {
		this.disciplineId = disciplineId;
	}

	public String getDisciplineId() {
		return this.disciplineId;
	}

	public void setLastModifyTime(int lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	public int getLastModifyTime() {
		return this.lastModifyTime;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public String getPaperId() {
		return this.paperId;
	}

	public void setPaperNum(String paperNum) {
		this.paperNum = paperNum;
	}

	public String getPaperNum() {
		return this.paperNum;
	}

	public void setPaperType(String paperType) {
		this.paperType = paperType;
	}

	public String getPaperType() {
		return this.paperType;
	}

	public void setQuestionNum(int questionNum) {
		this.questionNum = questionNum;
	}

	public int getQuestionNum() {
		return this.questionNum;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public float getScore() {
		return this.score;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return this.status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setUseTimes(int useTimes) {
		this.useTimes = useTimes;
	}

	public int getUseTimes() {
		return this.useTimes;
	}

}
