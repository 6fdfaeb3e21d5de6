/*
 * Read-only question tally of total, right, wrong and unfinished counts; nothing here ties the
 * parts to the total.
 */
package com.galtelio.edu.zxapp.model;

public class QuestionCount {

	private int totalCount;
	private int rightCount;
	private int wrongCount;
	private int unfinishCount;

	public int getTotalCount() {
		return this.totalCount;
	}

	public int getRightCount() {
		return this.rightCount;
	}

	public int getWrongCount() {
		return this.wrongCount;
	}

	public int getUnfinishCount() {
		return this.unfinishCount;
	}
}
