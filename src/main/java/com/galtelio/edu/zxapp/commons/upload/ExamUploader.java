/*
 * Turns offline pen files into one zip package per license on external storage, and reads those
 * packages back for upload. packageExams walks the exams. For each license it unzips the matching
 * offline files into a folder named after the license and renames each source to ".used". It then
 * deletes files whose MD5 the server already lists and zips what is left into "<license>.zip"
 * beside a "<license>.json" UploadRecord. The static helpers scan the per-login cache folder for
 * pending exam folders, rebuild UploadExamInfo from their JSON records, and open or delete stored
 * files. Every path comes from the logged-in user's trimmed, lower-cased login name.
 */
package com.galtelio.edu.zxapp.commons.upload;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.commons.client.RequestException;
import com.galtelio.edu.util.CollectionUtils;
import com.galtelio.edu.util.FileDigest;
import com.galtelio.edu.util.FileOps;
import com.galtelio.edu.util.PathParamFiller;
import com.galtelio.edu.util.ZipExtractor;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.model.Examination;
import com.galtelio.edu.zxapp.model.UploadExamInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.LicenseUtil;
import com.galtelio.edu.zxapp.util.StoragePaths;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.neolab.sdk.pen.offline.OfflineFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;

import roboguice.util.Strings;

public class ExamUploader {
	
	/**
	 * Names of the offline files to check against each license, given once at construction.
	 */
	private String[] offlineFileNames;
	private ExamApi apiService;

	public ExamUploader(String[] offlineFileNames, ExamApi apiService) {
		this.offlineFileNames = offlineFileNames;
		this.apiService = apiService;
	}

	
	public void packageExams(List<UploadExamInfo> exams) throws IOException, RequestException {

		// 遍历考试信息
		if (CollectionUtils.isEmpty(exams))
			return;

		for (UploadExamInfo exam : exams) {
			String examDirPath = getExamDirPath(exam);
			// The exam folder is created before checking it, so the check below looks at an
			// existing directory.
			FileUtils.forceMkdir(new File(examDirPath));

			// Any entry at all in the exam folder counts as already packaged, and the whole exam
			// is skipped.
			if (zipExists(exam, examDirPath)) {
				AppLogger.warn(exam.getExamId() + " \u8be5\u6b21\u63d0\u4ea4\u7684zip\u6587\u4ef6\u5df2\u751f\u6210,\u5ffd\u7565\u672c\u6b21\u751f\u6210");
				continue;
			}

			// 如果有授权码,生成压缩文件
			if (CollectionUtils.isEmpty(exam.getLicenses()))
				continue;

			packageLicenses(exam, examDirPath);
		}
	}

	private boolean zipExists(UploadExamInfo exam, String examDirPath) {
		File examDir = new File(examDirPath);
		return examDir.exists() && examDir.listFiles().length > 0;
	}

	
	/**
	 * One request fetches MD5s for all licenses at once, joined by commas, and returns a map from
	 * license to a comma-separated MD5 list.
	 */
	private void packageLicenses(UploadExamInfo exam, String examDirPath) throws IOException, RequestException {
		// 获取MD5
		Map<String, String> md5Map = apiService.getPenMd5s(UserSession.getLoginInfo().getStudentId(), CollectionUtils.join(exam.getLicenses(), ","));

		// 遍历授权码
		for (String license : exam.getLicenses()) {

			String licensePath = examDirPath + "/" + license;
			FileUtils.forceMkdir(new File(licensePath));

			// 遍历所有离线文件
			String[] fileNames = offlineFileNames;
			// When there are no offline names, the license folder stays empty and is removed by
			// the duplicate check.
			if (!CollectionUtils.isEmpty(fileNames)) {
				for (String fileName : fileNames) {
					// 如果有笔文件
					if (LicenseUtil.matches(fileName, license)) {

						// 将用到的笔文件解压到授权码命名的目录下,用来生成压缩文件
						String offlineFilePath = OfflineFile.getOfflineFilePath() + fileName;
						// Each match is unpacked before its source is renamed; if the rename
						// fails, the IOException stops packaging of the remaining files and
						// licenses.
						ZipExtractor.unzip(offlineFilePath, licensePath);
						// 将离线文件标记为已经使用
						markAsUsed(offlineFilePath);

					}
				}
			}
			// 去除重复的笔文件
			removeDuplicatePenFiles(licensePath, "" + md5Map.get(license));
			
			//生成压缩包
			if(new File(licensePath).exists())
				zipLicenseFolder(exam, license, licensePath);
		}
		
		//最后,如果examDir下无内容,则删除exam文件夹
		File examDir = new File(examDirPath);
		// listFiles gives null when the folder is gone; both null and empty remove the exam
		// folder.
		File[] fileList = examDir.listFiles();
		if(fileList == null || fileList.length == 0) {
			deleteExamDir(exam);
		}
	}

	/**
	 * md5s arrives as "" + the map value, so a license missing from the map gives the text "null",
	 * which matches no digest, and every file is kept.
	 */
	private void removeDuplicatePenFiles(String dirPath, String md5s) throws IOException {
		File dir = new File(dirPath);
		for (File file : dir.listFiles()) {
			String md5 = FileDigest.md5(file);
			if (containsMd5(md5, md5s)) {
				AppLogger.info("Duplicate pen file, md5=" + md5);
				file.delete();
			}
		}
		//如果文件夹下为空,删除该本次生成的本文件夹
		File[] files = dir.listFiles();
		// Removing an emptied folder makes the caller's exists check skip zipping this license.
		if(files == null || files.length == 0){
			dir.delete();
		}
	}


	/**
	 * Builds the UploadRecord while zipping, so the JSON lists exactly the files that went into
	 * the zip.
	 */
	private void zipLicenseFolder(UploadExamInfo exam, String license, String dirPath) throws IOException {
		UploadRecord record = new UploadRecord();
		record.setDirName(license);
		record.setExamId(exam.getExamId());
		if(exam.getExam() != null){
			record.setExamName(exam.getExam().getExamName());
			record.setPaperId(exam.getExam().getPaperId());
		}
		record.setStudentId(UserSession.getLoginInfo().getStudentId());
		record.setFiles(new ArrayList<UploadRecord.FileEntry>());
		
		// When AppManager holds this entry, its value becomes the user name; otherwise an empty
		// string is stored so the field is never null.
		if (AppManager.getInstance().contains(4)) {
			record.setUserName((String) AppManager.getInstance().get(4));
		} else {
			record.setUserName("");
		}

		// Zip and JSON go in the exam folder beside the license folder, for example
		// <examDir>/L1.zip and <examDir>/L1.json.
		File dir = new File(new File(dirPath).getParent());
		File file = new File(new File(dirPath).getParent()+"/"+license+".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		try {
			File folder = new File(dirPath);
			for (File f : folder.listFiles()) {
				// Each file's MD5 is taken before it is copied in; entries use only the file name,
				// so the zip is flat.
				String md5 = FileDigest.md5(f);
				out.putNextEntry(new ZipEntry(f.getName()));
				InputStream inputStream = new FileInputStream(f);
				try {
					IOUtils.copy(inputStream, out);
				} finally {
					inputStream.close();
				}
				out.closeEntry();
				
				UploadRecord.FileEntry fileEntry = record.new FileEntry();
				fileEntry.setFileName(f.getName());
				fileEntry.setMd5(md5);
				record.getFiles().add(fileEntry);
			}
			// The license folder is deleted after zipping, leaving only the zip and JSON, which
			// zipExists then treats as already packaged.
			boolean success = FileUtils.deleteQuietly(folder);
			AppLogger.info("\u5220\u9664license\u6587\u4ef6\u5939"+folder+" success="+success);
		} catch (IOException ex) {
			throw ex;
		} finally {
			// The stream is finished and closed even if copying threw, and then the IOException is
			// rethrown.
			out.flush();
			out.finish();
			out.close();
		}
		
		// The zip's MD5 is computed only after the stream is closed, so it covers the complete
		// archive.
		record.setZipMd5(FileDigest.md5(file));
		UploadRecord.save(record, new File(dir,license + ".json"));
	}
	
	
	/**
	 * 判断笔文件的MD5是否在给定的MD5列表中
	 * @param fileMd5  笔文件的MD5
	 * @param md5s 以逗号分隔的MD5列表
	 */
	private boolean containsMd5(String fileMd5, String md5s) {
		// Exact, case-sensitive comparison: "a1,b2" contains "b2" but not "B2"; an empty list
		// returns false.
		boolean contains = false;
		if (!Strings.isEmpty(md5s)) {
			String[] ms = md5s.split(",");
			for (String md5 : ms) {
				if (md5.equals(fileMd5)) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}
	
	private void markAsUsed(String filePath) throws IOException {
		// For example "pen1" becomes "pen1.used"; a failed rename is logged and then thrown as an
		// IOException.
		String targetPath = filePath + ".used";
		AppLogger.info(filePath + " rename to " + targetPath);
		boolean success = FileOps.rename(filePath, targetPath);
		AppLogger.info(success ? "\u91cd\u547d\u540d\u6210\u529f" : "\u91cd\u547d\u540d\u5931\u8d25");
		if (!success)
			throw new IOException("\u91cd\u547d\u540d\u5931\u8d25 " + filePath + " rename to " + targetPath);
	}

	
	/**
	 * True when at least one exam folder in the user's cache holds a file.
	 */
	public static boolean hasPendingUploads() {
		File[] dirs = listPendingFolders();
		return dirs != null && dirs.length > 0;
	}

	
	private static File[] listPendingFolders() {
		String cachePath = getCacheRootPath();
		File cacheDir = new File(cachePath);
		// Accepts subfolders other than "pen" that directly hold at least one regular file; the
		// result is null when the cache folder does not exist.
		File[] fileNameList = cacheDir.exists() ? cacheDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				boolean isCacheDir = false;
				if (!"pen".equals(file.getName()) && file.isDirectory()) {
					File[] files = file.listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							return f.isFile();
						}
					});
					isCacheDir = files != null && files.length > 0;
				}
				
				return isCacheDir;
			}
		}) : null;
		return fileNameList;
	}
	
	private static String getCacheRootPath() {
		// The login name is trimmed and lower-cased, so " ABC" and "abc" map to the same folder.
		return StoragePaths.getExternalPath(PathParamFiller.fill("/zxapp/cache/:loginName",
				"loginName", UserSession.getLoginInfo().getLoginName().trim().toLowerCase()));
	}

	
	public static List<UploadExamInfo> loadPendingUploads() throws IOException, JSONException, RequestException {

		File[] dirs = listPendingFolders();

		// Stays null rather than an empty list when nothing is pending; folders without a JSON
		// record are left out.
		List<UploadExamInfo> result = null;
		if (!CollectionUtils.isEmpty(dirs)) {
			result = new ArrayList<UploadExamInfo>(dirs.length);
			for (File dir : dirs) {
				UploadExamInfo info = readUploadInfo(dir);
				if (info != null)
					result.add(info);
			}
		}
		return result;
	}
	
	/**
	 * The first JSON file supplies the exam fields, and every JSON file adds its dirName as a
	 * license. The order follows listFiles, so which file counts as first is not fixed. Returns
	 * null when the folder holds no JSON.
	 */
	private static UploadExamInfo readUploadInfo(File examDir) throws IOException, JSONException, RequestException {
		File[] files = examDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".json");
			}
		});

		UploadExamInfo info = null;

		// 判断该次提交中是否有json记录
		if (files.length > 0) {

			info = new UploadExamInfo();
			// 读取该次考试信息
			UploadRecord record = UploadRecord.load(files[0]);

			info.setExamId(record.getExamId());
			Examination exam = new Examination();
			exam.setExamId(record.getExamId());
			exam.setExamName(record.getExamName());
			exam.setPaperId(record.getPaperId());
			info.setExam(exam);

			// 读取考试授权码

			List<String> licenseList = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				UploadRecord recordI = UploadRecord.load(files[i]);
				String dirName = recordI.getDirName();
				licenseList.add(dirName);
			}
			info.setLicenses(licenseList.toArray(new String[licenseList.size()]));
		}
		return info;
	}
	
	public static String getExamDirPath(UploadExamInfo exam) {
		return StoragePaths.getExternalPath(PathParamFiller.fill("/zxapp/cache/:loginName/:examId",
				"loginName", UserSession.getLoginInfo().getLoginName().trim().toLowerCase(),
				"examId", exam.getExamId()));
	}
	
	
	/**
	 * Loads only files named exactly "<license>.json" for the exam's own licenses; other JSON
	 * files are ignored, and the result is null when none match.
	 */
	public static List<UploadRecord> loadUploadRecords(final UploadExamInfo exam) throws IOException {
		String examDirPath = getExamDirPath(exam);
		File dir = new File(examDirPath);
		File[] jsonFiles = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				boolean result = false;
				if (pathname.getName().endsWith(".json") && !CollectionUtils.isEmpty(exam.getLicenses())) {
					for (String license : exam.getLicenses()) {
						if (pathname.getName().equals(license + ".json")) {
							result = true;
							break;
						}
					}
				}
				return result;
			}
		});
			
		List<UploadRecord> records = null;
		if (!CollectionUtils.isEmpty(jsonFiles)) {
			records = new ArrayList<UploadRecord>(jsonFiles.length);
			for (File jsonFile : jsonFiles) {
				UploadRecord record = UploadRecord.load(jsonFile);
				records.add(record);
			}
		}
		
		return records;
	}
	
	
	public static InputStream openPenFile(UploadExamInfo exam, String licenseNo, String md5) throws FileNotFoundException {
		// The path is "<examDir>/<license>.<md5>", for example L1.ab12 for license L1.
		String penPath = getExamDirPath(exam) + "/" + licenseNo + "." + md5;
		return new FileInputStream(penPath);
	}
	
	/**
	 * 删除文件夹
	 */
	public static void deleteExamDir(UploadExamInfo exam){
		String examDirPath = getExamDirPath(exam);
		// deleteQuietly removes the whole exam tree, including zips and records, and reports
		// success instead of throwing.
		boolean success = FileUtils.deleteQuietly(new File(examDirPath));
		AppLogger.info("\u5220\u9664\u6587\u4ef6\u5939"+examDirPath+" success="+success);
	}

}
