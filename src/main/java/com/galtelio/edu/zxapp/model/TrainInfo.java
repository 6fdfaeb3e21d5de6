package com.galtelio.edu.zxapp.model;

import java.util.List;

/**
 * Read-only exam record: service id, a list of TrainItemInfo, exam and paper ids, start and upload
 * times as longs, the exam name and an int status.
 */
public class TrainInfo {

	private int serviceId;
	private List<TrainItemInfo> list;
	private String examId;
	private String thPaperId;
	private long startTime;
	private String examName;
	private long uploadTime;
	private int status;

	public int getServiceId() {
		return this.serviceId;
	}

	public List<TrainItemInfo> getList() {
		return this.list;
	}

	public String getExamId() {
		return this.examId;
	}

	public String getThPaperId() {
		return this.thPaperId;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public String getExamName() {
		return this.examName;
	}

	public long getUploadTime() {
		return this.uploadTime;
	}

	public int getStatus() {
		return this.status;
	}
}
