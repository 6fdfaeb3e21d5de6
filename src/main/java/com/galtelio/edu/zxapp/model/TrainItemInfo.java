/*
 * One entry of a TrainInfo list: a question number and a source name.
 */
package com.galtelio.edu.zxapp.model;

public class TrainItemInfo {

	private int questionNum;
	private String sourceName;

	public int getQuestionNum() {
		return this.questionNum;
	}

	public String getSourceName() {
		return this.sourceName;
	}
}
