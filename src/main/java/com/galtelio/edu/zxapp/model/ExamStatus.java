/*
 * Two-state lifecycle for an exam, from newly created to closed.
 */
package com.galtelio.edu.zxapp.model;

public enum ExamStatus {

	NEW, // 大考新建
	CLOSED; // 大考结束
}
