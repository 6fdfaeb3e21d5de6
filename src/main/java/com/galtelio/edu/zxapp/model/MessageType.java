/*
 * String constants naming message types; as compile-time constants their values are inlined into
 * callers, so changing one requires recompiling those callers.
 */
package com.galtelio.edu.zxapp.model;

public class MessageType {

	public static final String QUES_WEEK = "ques_week";
	public static final String JOINED = "joined";
	public static final String PARSE_FAILED = "parse_failed";

	public static final String TRAINING = "training.t.studentAnalysis";
	public static final String HOMEWORK = "homework.s.paper";
	public static final String EXAMINATION = "examination.s.analysis";

	public static final String EXER_HOME_CREATE = "exerhome.create";
}
