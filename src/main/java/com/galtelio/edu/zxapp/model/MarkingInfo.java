/*
 * Marking record set entirely by one constructor call. imagePath is stored but has no getter;
 * type, bigLog, text and the float x and y position can be read.
 */
package com.galtelio.edu.zxapp.model;

public class MarkingInfo {

	private String imagePath;
	private String type;
	private String bigLog;
	private String text;
	private float x;
	private float y;

	public MarkingInfo(String imagePath, String type, String bigLog, String text, float x, float y) {
		this.imagePath = imagePath;
		this.type = type;
		this.bigLog = bigLog;
		this.text = text;
		this.x = x;
		this.y = y;
	}

	public String getType() {
		return this.type;
	}

	public String getBigLog() {
		return this.bigLog;
	}

	public String getText() {
		return this.text;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}
}
