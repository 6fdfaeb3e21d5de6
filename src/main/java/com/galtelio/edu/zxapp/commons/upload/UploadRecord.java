/*
 * Holds the metadata written next to each license zip and turns it into JSON with Gson: exam and
 * student identity, the license folder name, the zip's MD5, and one name and MD5 entry per zipped
 * file. save replaces any existing JSON file and load reads one back. platform starts as "android"
 * in each new instance and is written to the JSON with the other fields.
 */
package com.galtelio.edu.zxapp.commons.upload;

import com.google.gson.Gson;
import com.galtelio.edu.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class UploadRecord {
	
	private String examId;
	private String examName;
	private String userName;
	private String paperId;
	private String studentId;

	private String dirName;
	private String zipMd5;
	
	/**
	 * Null until setFiles is called; getFileMd5s handles both null and empty.
	 */
	private List<FileEntry> files;
	private String platform = "android";
	
	
	public String getExamId() {
		return examId;
	}
	public void setExamId(String examId) {
		this.examId = examId;
	}
	public String getExamName() {
		return examName;
	}
	public void setExamName(String examName) {
		this.examName = examName;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPaperId() {
		return paperId;
	}
	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}
	public String getStudentId() {
		return studentId;
	}
	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}
	public String getDirName() {
		return dirName;
	}
	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public String getZipMd5() {
		return zipMd5;
	}
	public void setZipMd5(String zipMd5) {
		this.zipMd5 = zipMd5;
	}
	public List<FileEntry> getFiles() {
		return files;
	}
	public void setFiles(List<FileEntry> files) {
		this.files = files;
	}

	/**
	 * Joins entry MD5s in list order: entries "a1" and "b2" give "a1,b2", while a null or empty
	 * list gives "".
	 */
	public String getFileMd5s() {
		String md5s = "";
		if (!CollectionUtils.isEmpty(getFiles())) {
			List<String> md5List = new ArrayList<String>();
			for (FileEntry entry : getFiles())
				md5List.add(entry.getMd5());
			md5s = CollectionUtils.join(md5List, ",");
		}
		return md5s;
	}
	
	public String toJson() {
		return new Gson().toJson(this);
	}

	/**
	 * Any existing file is deleted before writing, so the result holds only this record's JSON.
	 */
	public static void save(UploadRecord record, File jsonFile) throws IOException {
		String json = record.toJson();
		if (jsonFile.exists())
			jsonFile.delete();
		FileUtils.writeStringToFile(jsonFile, json);
	}
	
	/**
	 * Reads with FileUtils' single-argument overload, then maps the JSON back to fields by name.
	 */
	public static UploadRecord load(File jsonFile) throws IOException {
		String json = FileUtils.readFileToString(jsonFile);
		return new Gson().fromJson(json, UploadRecord.class);
	}
	
	
	/**
	 * An inner, non-static class, created with record.new FileEntry(); only fileName and md5 are
	 * stored, and fileName has no getter here.
	 */
	public class FileEntry {
		private String fileName;
		private String md5;
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		public String getMd5() {
			return md5;
		}
		public void setMd5(String md5) {
			this.md5 = md5;
		}
	}
	
}
