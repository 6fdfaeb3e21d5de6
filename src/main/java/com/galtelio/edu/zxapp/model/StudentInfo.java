/*
 * Serializable student profile holding ids, names, sex, head image and file address, with a nested
 * StudentClassInfo and a list of BookInfo. Only userName, sex and headImage have setters, so those
 * three can change after the object is filled in; every other field keeps the value it arrived
 * with. Because the whole profile is serialized, the nested class info and book records are
 * Serializable too.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;
import java.util.List;

public class StudentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String studentId;
	private String reallyName;
	private String userName;
	private String loginName;
	private String sex;
	private String headImage;
	private String fileAddress;
	private StudentClassInfo classInfo;
	private List<BookInfo> bookList;

	public String getStudentId() {
		return this.studentId;
	}

	public String getReallyName() {
		return this.reallyName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return this.loginName;
	}

	public String getSex() {
		return this.sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeadImage() {
		return this.headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public String getFileAddress() {
		return this.fileAddress;
	}

	public StudentClassInfo getClassInfo() {
		return this.classInfo;
	}

	public List<BookInfo> getBookList() {
		return this.bookList;
	}
}
