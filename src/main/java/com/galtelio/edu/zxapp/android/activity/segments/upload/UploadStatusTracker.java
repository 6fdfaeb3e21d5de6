/*
 * Records each exam's latest state and its failure, the licenses reported as done, and the total
 * license count across the exam list. The mark methods overwrite an exam's state, so the last call
 * wins. isAllSuccess checks that state map against the exam list.
 */
package com.galtelio.edu.zxapp.android.activity.segments.upload;

import com.galtelio.edu.util.CollectionUtils;
import com.galtelio.edu.zxapp.model.UploadExamInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the per-exam upload state and the licenses already reported as uploaded. The state map is
 * also read on the upload list's filter thread.
 */
public class UploadStatusTracker {

	public enum UploadState {
		UPLOADING,UPLOADWAITING,UPLOADSUCCESS,UPLOADFAILURE
	}

	private List<UploadExamInfo> exams;
	private int totalLicenses;
	private Set<String> uploadedLicenses;
	private Map<UploadExamInfo, UploadState> states;
	/**
	 * Holds the last exception for each failed exam; a later success does not remove it.
	 */
	private Map<UploadExamInfo, Exception> failures;
	
	public UploadStatusTracker() {
		uploadedLicenses = new HashSet<String>();
		states = new ConcurrentHashMap<UploadExamInfo, UploadState>(10);
		failures = new HashMap<UploadExamInfo, Exception>(10);
	}
	
	public List<UploadExamInfo> getExams() {
		return exams;
	}

	public void setExams(List<UploadExamInfo> exams) {
		this.exams = exams;
		// The total is recomputed from scratch on each call. For license lists of 3, null and 2,
		// the total is 5.
		totalLicenses = 0;
		if (!CollectionUtils.isEmpty(exams)) {
			for (UploadExamInfo exam: exams) {
				totalLicenses += CollectionUtils.isEmpty(exam.getLicenses()) ? 0 : exam.getLicenses().length;
			}
		}
	}
	
	public void addUploadedLicense(String license) {
		// This is a set, so reporting the same license twice counts it only once.
		uploadedLicenses.add(license);
	}
	
	/**
	 * Returns the live set, not a copy.
	 */
	public Set<String> getUploadedLicenses() {
		return uploadedLicenses;
	}

	public int getTotalLicenses() {
		return totalLicenses;
	}

	public void markUploading(UploadExamInfo exam) {
		states.put(exam, UploadState.UPLOADING);
	}
	
	public void markWaiting(UploadExamInfo exam) {
		states.put(exam, UploadState.UPLOADWAITING);
	}

	public void markSuccess(UploadExamInfo exam) {
		states.put(exam, UploadState.UPLOADSUCCESS);
	}

	public void markFailure(UploadExamInfo exam, Exception ex) {
		states.put(exam, UploadState.UPLOADFAILURE);
		failures.put(exam, ex);
	}

	public Map<UploadExamInfo, UploadState> getStates() {
		return states;
	}

	public boolean isAllSuccess() {
		// The counts must match first. With 2 exams but only 1 state recorded, the result is false
		// even if that exam succeeded.
		if (states == null || exams == null || states.size() != exams.size()) {
			return false;
		}
		// Every recorded state must then be UPLOADSUCCESS; one waiting or failed exam makes the
		// result false.
		for (UploadExamInfo exam: states.keySet()) {
			if (states.get(exam) != UploadState.UPLOADSUCCESS) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		return states.toString();
	}

}
