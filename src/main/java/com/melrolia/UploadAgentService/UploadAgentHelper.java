/*
 * Packages log files for upload and manages a local upload folder, combining a filesystem queue,
 * an upload-log database, shared preferences and a settings content provider. Agent uploads rename
 * each zip to a label-prefixed name, record the names in UploadLogDBHelper, save the folder, label
 * and service class in shared preferences, and then start the agent service with those names and
 * sizes in the Intent. Self uploads stamp each zip with the provider's device-info text, move it
 * into Util's upload folder and cap that folder's total size. startSelfUpload first drops aged
 * files, then checksums the rest, sends them through UploadLog when monitoring is on, and removes
 * files and database rows according to each result. The wifi-only and upload-consent flags come
 * from system properties read by reflection, falling back to the provider when a property holds
 * the unset marker; the server address comes from the provider alone.
 */
package com.melrolia.UploadAgentService;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.UploadAgentService.data.UploadFileInfo;
import com.melrolia.UploadAgentService.database.UploadLogDBHelper;
import com.melrolia.UploadAgentService.sharedPref.SharedPrefHelper;
import com.melrolia.UploadAgentService.upload.UploadLog;
import com.melrolia.UploadAgentService.util.Settings;
import com.melrolia.UploadAgentService.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Wraps a Context, so getContentResolver and startService act on the base context given at
 * construction. The Context parameters of individual methods are used separately, for databases,
 * preferences and Util lookups.
 */
class UploadAgentHelper extends ContextWrapper implements IUploadAgent {

	/**
	 * Preference keys under the AGENT_INFO file, written by updateAgentInfo.
	 */
	private static final String UPLOAD_FOLDER = "upload_folder";
	private static final String SERVICE_CLASS_NAME = "service_class_name";
	private static final String AGENT_LABEL = "agent_label";
	private static final String AGENT_INFO = "agentInfo";
	/**
	 * Key of the boolean that updateUploadServiceStatus writes into the provider's record row.
	 */
	private static final String APR_SERVICE_STATUS = "upload_service_status";
	/**
	 * CONTENT_URI addresses the record row read for the wifi-only, consent and server-address
	 * settings; CONTENT_DUTINFO_URI addresses the row holding device-info text. Values are read
	 * from the cursor's extras Bundle, not from its columns.
	 */
	private final String AUTHORITY = "com.melrolia.AprUploadService.provider.settingprovider";
	private final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/RecordSet/1");
	private final Uri CONTENT_DUTINFO_URI = Uri.parse("content://" + AUTHORITY
			+ "/DutInfoSet/1");
	public static final String PROP_IS_WIFI_ONLY = "persist.sys.wifi.only";
	/**
	 * Passed as the default to getSystemProperty; getting it back means the property is unset, and
	 * the provider is consulted instead.
	 */
	public static final String DEFAULT_DMS_PROP = "noset";
	public static final String PROP_IS_AGREE_UPLOAD = "persist.sys.agree.upload";
	/**
	 * Upper bound, in bytes, on the summed file lengths in the upload folder; checkBufferedSize
	 * deletes the oldest files once the total exceeds it.
	 */
	private static int UPLOAD_BUFFERED_SIZE = 200000000;
	private  String TAG = "com.melrolia.UploadAgentService.UploadAgentHelper(7.0010.05(Vendor_s))";

	public UploadAgentHelper(Context base) {
		super(base);
	}

	/**
	 * Send File[] to Upload Service
	 * 
	 * @param context
	 *            The context which to use
	 * @param agentClass
	 *            The Upload Agent's Service Class
	 * @param files
	 *            The files to upload
	 * @param agentLabel
	 *            The agent's label
	 * @param deleteAfterComplete
	 *            If true will delete file after complete upload
	 */
	public void startAgentUpload(Context context, Class agentClass,
			File[] files, String agentLabel, boolean deleteAfterComplete) {
		// Uses no force upload, with resend enabled.
		startAgentUpload(context, agentClass, files, agentLabel,
				deleteAfterComplete, false, true);
	}

	/**
	 * Send File[] to Upload Service
	 * 
	 * @param context
	 *            The context which to use
	 * @param agentClass
	 *            The Upload Agent's Service Class
	 * @param files
	 *            The files to upload
	 * @param agentLabel
	 *            The agent's label
	 * @param deleteAfterComplete
	 *            If true will delete file after complete upload
	 * @param isForceUpload
	 *            If true will use Force Upload
	 */
	public void startAgentUpload(Context context, Class agentClass,
			File[] files, String agentLabel, boolean deleteAfterComplete,
			boolean isForceUpload) {
		// Resend stays enabled.
		startAgentUpload(context, agentClass, files, agentLabel,
				deleteAfterComplete, isForceUpload, true);
	}

	/**
	 * Requires a non-null array; an empty array does nothing. The parent of the first file is
	 * taken as the folder for all of them, so the files are expected to share one directory.
	 */
	public void startAgentUpload(Context context, Class agentClass,
			File[] files, String agentLabel, boolean deleteAfterComplete,
			boolean isForceUpload, boolean isResend) {
		if (files.length > 0) {
			String uploadfolder = files[0].getParent();
			// Keys are bare file names, not paths, taken after any renaming. Non-zip files and
			// zips whose rename fails are left out, so the map can be smaller than the array.
			HashMap<String, Long> fileHM = getFileInformation(files, agentLabel);
			Log.i(TAG, "Start Agent FileHM:size()" + fileHM.size());
			// Database rows and stored agent info are written before startService, so both already
			// exist when the Intent is dispatched.
			insertFileInfo(context, fileHM.keySet(), isForceUpload, isResend);
			updateAgentInfo(context, uploadfolder, agentLabel,
					agentClass.getName());
			Intent intent = new Intent(context, agentClass);
			// HashMap is Serializable, so the name-to-size map travels as a Serializable extra.
			intent.putExtra(UploadAgent.UPLOAD_FILES, fileHM);
			intent.putExtra(UploadAgent.UPLOAD_FOLDER, uploadfolder);
			intent.putExtra(UploadAgent.UPLOAD_IS_DELETE_AFT_COMPLETE, deleteAfterComplete);
			intent.putExtra(UploadAgent.UPLOAD_IS_FORCE_UPLOAD, isForceUpload);
			intent.putExtra(UploadAgent.UPLOAD_IS_RESEND, isResend);
			startService(intent);
		}
	}

	/**
	 * A null or empty array does nothing; otherwise the method always ends with the folder size
	 * check.
	 */
	public void createSelfUploadFile(Context context, File[] files,
			String agentLabel) {
		if (files != null && files.length > 0) {
			Util util = new Util();
			String uploadfolder = files[0].getParent();

			String deviceModel = util.getDeviceModel(context);
			String deviceID = util.getDeviceId(context);

			File uploadFolder = Util.getUploadFolder(context);
			// Renamed zips carry model, label, device ID and a timestamp in the name; zips already
			// starting with the label keep their name.
			HashSet<File> uploadFiles = getUploadFileInformation(files,
					deviceModel, deviceID, agentLabel);

			for (File uploadFile : uploadFiles) {
				// The provider is queried once per file. The same DUTInfo.txt path in the source
				// folder is reused on each iteration and deleted once it has been added to the
				// zip, so it does not stay behind in that folder.
				String DUTInfoStr = getDUTInfoString();
				File DUTInfo = new File(uploadfolder, "DUTInfo.txt");
				util.convertStringToFile(DUTInfoStr, DUTInfo);
				util.addFilesToZip(uploadFile, new File[] { DUTInfo });
				DUTInfo.delete();
				// The result of renameTo is not checked; a move it cannot perform leaves the zip
				// in the source folder.
				uploadFile.renameTo(new File(uploadFolder.getAbsolutePath(),
						uploadFile.getName()));
			}
			checkBufferedSize(context, uploadFolder.getAbsolutePath());
		}
	}

	/**
	 * Same steps as the three-argument overload, except that the size trim runs only when
	 * enableCheckBuffer is true.
	 */
	public void createSelfUploadFile(Context context, File[] files,
			String agentLabel, boolean enableCheckBuffer) {
		if (files != null && files.length > 0) {
			Util util = new Util();
			String uploadfolder = files[0].getParent();

			String deviceModel = util.getDeviceModel(context);
			String deviceID = util.getDeviceId(context);

			File uploadFolder = Util.getUploadFolder(context);
			HashSet<File> uploadFiles = getUploadFileInformation(files,
					deviceModel, deviceID, agentLabel);
			for (File uploadFile : uploadFiles) {
				String DUTInfoStr = getDUTInfoString();
				File DUTInfo = new File(uploadfolder, "DUTInfo.txt");
				util.convertStringToFile(DUTInfoStr, DUTInfo);
				util.addFilesToZip(uploadFile, new File[] { DUTInfo });
				DUTInfo.delete();
				uploadFile.renameTo(new File(uploadFolder.getAbsolutePath(),
						uploadFile.getName()));
			}
			if (enableCheckBuffer)
				checkBufferedSize(context, uploadFolder.getAbsolutePath());
		}
	}

	public void startSelfUpload(Context context) {
		Log.i(TAG, "startSelfUpload");
		File uploadFolder = Util.getUploadFolder(context);
		// Aged files are removed before listing, so they are neither checksummed nor sent.
		checkPeriodBuffered(context, uploadFolder.getAbsolutePath());
		File[] files = uploadFolder.listFiles();
		if (files != null && files.length > 0) {
			// Each existing file has its CRC computed, followed by a 300 ms pause, so this step
			// takes longer as the folder grows.
			ArrayList<UploadFileInfo> uploadFiles = files != null ? checkUploadFiles(
					context, files) : new ArrayList<UploadFileInfo>();
			if (uploadFiles != null) {
				Log.i(TAG, "checkUploadFiles Size:" + uploadFiles.size());
			}

			SharedPrefHelper sP = new SharedPrefHelper();
			String isMonitoring = sP.getIsMonitoring(context);
			// With monitoring off, nothing is sent and every listed file is discarded along with
			// its record.
			if (Settings.IS_MONITORING_ON.equals(isMonitoring)) {

				UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
				if (files != null && uploadFiles != null
						&& uploadFiles.size() > 0) {
					Util util = new Util();
					String deviceModel = util.getDeviceModel(context);
					String fwVersion = Util.getSWVerInfo();
					UploadLog uploadLog = new UploadLog();
					String serverUrl = this.getAPRServerURL();

					// Files are removed only as the returned list dictates; a file missing from
					// result is left in the folder for the next run.
					ArrayList<UploadFileInfo> result = uploadLog.uploadAPRLogsSSL(context,
							deviceModel, fwVersion, uploadFiles, serverUrl);

					// A success, or a file that needs no upload, removes both the record and the
					// file. A failure removes them only when isResend is false, so a resendable
					// failure stays queued in the folder for the next call.
					for (UploadFileInfo uploadFileInfo : result) {
						if (uploadFileInfo.isNeedUpload) {
							if (uploadFileInfo.isUploadSuccess) {
								Log.i(TAG, uploadFileInfo.uploadFileName
										+ " is upload success");
								try {
									dbHelper.deleteUploadFileInfo(uploadFileInfo.uploadFileName);

								} catch (Exception e) {
									Log.i(TAG,
											"UploadFileHandler: dbHelper.deleteForceUploadFile("
													+ uploadFileInfo.uploadFileName
													+ ") Msg: " + e.toString());
								}
								// The file is deleted even when deleting its record threw.
								uploadFileInfo.file.delete();

							} else {
								Log.i(TAG, uploadFileInfo.uploadFileName
										+ " is upload fail");
								if (!uploadFileInfo.isResend) {
									try {
										dbHelper.deleteUploadFileInfo(uploadFileInfo.file
												.getName());

									} catch (Exception e) {
										Log.i(TAG,
												"UploadFileHandler: dbHelper.deleteForceUploadFile("
														+ uploadFileInfo.file
																.getName()
														+ ") Msg: "
														+ e.toString());
									}
									uploadFileInfo.file.delete();
								}
							}
						} else {
							Log.i(TAG, uploadFileInfo.uploadFileName
									+ " don't need to be uploaded");
							try {
								dbHelper.deleteUploadFileInfo(uploadFileInfo.file
										.getName());

							} catch (Exception e) {
								Log.i(TAG,
										"UploadFileHandler: dbHelper.deleteForceUploadFile("
												+ uploadFileInfo.file.getName()
												+ ") Msg: " + e.toString());
							}
							uploadFileInfo.file.delete();
						}
					}

				}
				dbHelper.close();
			} else {
				if (files != null && uploadFiles != null
						&& uploadFiles.size() > 0) {
					UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
					for (UploadFileInfo uploadFile : uploadFiles) {
						Log.i(TAG, uploadFile.uploadFileName
								+ " is monitoring off");
						try {
							dbHelper.deleteUploadFileInfo(uploadFile.file.getName());

						} catch (Exception e) {
							Log.i(TAG,
									"UploadFileHandler: dbHelper.deleteForceUploadFile("
											+ uploadFile.file.getName()
											+ ") Msg: " + e.toString());
						}
						uploadFile.file.delete();
					}
					dbHelper.close();
				}
			}
		}
	}

	/**
	 * Each name is inserted separately; a failing insert is logged and the remaining names are
	 * still processed.
	 */
	private void insertFileInfo(Context context, Set<String> filePathSet,
			boolean isForceUpload, boolean isResend) {
		UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
		for (String filePath : filePathSet) {
			try {
				dbHelper.insertUploadFileInfo(filePath, isForceUpload, isResend);
			} catch (Exception e) {
				Log.i(TAG,
						"Exception Happen in UploadAgentHelper.insertFileInfo("
								+ filePath + ") Message: " + e.toString());
			}
		}
		dbHelper.close();
	}

	/**
	 * Timestamps start at the current time and rise by one for every array element, skipped files
	 * included, so names made in one call never collide. Example: with a start of 1000, and a
	 * second element that is not a zip, the first and third zips become label_1001.zip and
	 * label_1003.zip. Returns null only for an empty array, which startAgentUpload already
	 * excludes.
	 */
	private HashMap<String, Long> getFileInformation(File[] files,
			String agentLabel) {
		if (files.length > 0) {
			HashMap<String, Long> fileHM = new HashMap<String, Long>();
			long time = new Date().getTime();
			for (File f : files) {
				File innerZip = null;
				time += 1;
				// The suffix match is case-sensitive, so a name ending in .ZIP is ignored.
				if (f.getName().endsWith(".zip")
						&& !f.getName().startsWith(agentLabel)) {
					String newFileName = agentLabel + "_" + time + ".zip";
					innerZip = new File(f.getParentFile(), newFileName);
					if (f.renameTo(innerZip))
						fileHM.put(innerZip.getName(), innerZip.length());
				} else if (f.getName().endsWith(".zip")
						&& f.getName().startsWith(agentLabel)) {
					fileHM.put(f.getName(), f.length());
				}
			}
			return fileHM;
		} else
			return null;
	}

	/**
	 * Follows the same timestamp rule as getFileInformation but returns the File objects, because
	 * the caller still adds to and moves them.
	 */
	private HashSet<File> getUploadFileInformation(File[] files,
			String deviceModel, String deviceID, String agentLabel) {
		if (files.length > 0) {
			HashSet<File> uploadFiles = new HashSet<File>();

			long time = new Date().getTime();
			for (File f : files) {
				File innerZip = null;
				time += 1;
				if (f.getName().endsWith(".zip")
						&& !f.getName().startsWith(agentLabel)) {
					String newFileName = deviceModel + "_" + agentLabel + "_"
							+ deviceID + "_" + time + ".zip";
					innerZip = new File(f.getParentFile(), newFileName);

					if (f.renameTo(innerZip))
						uploadFiles.add(innerZip);

				} else if (f.getName().endsWith(".zip")
						&& f.getName().startsWith(agentLabel)) {

					uploadFiles.add(f);
				}
			}
			return uploadFiles;
		}
		return null;
	}

	/**
	 * Produces zipPath/zipName, adding the .zip suffix if it is missing. An existing archive is
	 * returned untouched, without any check of its contents. A null or empty input returns the
	 * path without creating anything.
	 */
	public File filesToZip(File[] files, String zipPath, String zipName) {
		long time = new Date().getTime();
		if (!zipName.endsWith(".zip"))
			zipName = zipName + ".zip";
		BufferedInputStream buff = null;
		ZipOutputStream zip = null;
		File zipFile = new File(zipPath + '/' + zipName);

		// if zip file is exist do nothing
		if (zipFile.exists() || files == null || files.length <= 0) {
			return zipFile;
		} else {
			try {
				int BUFFER = 10 * 1024;
				FileOutputStream fos = new FileOutputStream(zipFile);
				zip = new ZipOutputStream(new BufferedOutputStream(fos));
				byte data[] = new byte[BUFFER];
				for (int i = 0; i < files.length; i++) {
					if (!files[i].exists())
						continue;
					// Entries use bare names, so two inputs with the same name from different
					// folders make putNextEntry throw a ZipException, which surfaces as a
					// RuntimeException.
					ZipEntry entry = new ZipEntry(files[i].getName());
					zip.putNextEntry(entry);
					FileInputStream fi = new FileInputStream(files[i]);
					buff = new BufferedInputStream(fi, BUFFER);
					int count;
					while ((count = buff.read(data, 0, BUFFER)) != -1) {
						zip.write(data, 0, count);
					}
					fi.close();
					buff.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// I/O failures propagate as a RuntimeException wrapping the original exception.
				throw new RuntimeException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} finally {
				try {
					if (buff != null) {
						buff.close();

					}
					// Closing the ZipOutputStream also writes the archive's central directory,
					// which the archive needs in order to be readable.
					if (zip != null) {
						zip.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		}

		return zipFile;
	}

	/**
	 * True if any network whose type name is WIFI, in any letter case, reports connected.
	 */
	public boolean checkWifiStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info[] = manager.getAllNetworkInfo();

		// start check network status
		boolean wifiStatus = false;

		for (NetworkInfo i : info) {

			if (i.getTypeName().equalsIgnoreCase("WIFI")) {
				if (i.isConnected()) {
					wifiStatus = true;
				}
			}

		}

		return wifiStatus;
	}

	/**
	 * True if any network whose type name is MOBILE, in any letter case, reports connected.
	 */
	public boolean check3GStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info[] = manager.getAllNetworkInfo();

		// start check network status
		boolean gprsStatus = false;

		for (NetworkInfo i : info) {

			if (i.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (i.isConnected()) {
					gprsStatus = true;
				}
			}
		}

		return gprsStatus;
	}

	/**
	 * True if a WIFI, MOBILE, ETHERNET or ETH network is connected; networks of any other type
	 * name do not count.
	 */
	public boolean checkConnectedStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info[] = manager.getAllNetworkInfo();

		// start check network status
		boolean wifiStatus = false;
		boolean gprsStatus = false;
		boolean ethernetStatus = false;

		for (NetworkInfo i : info) {

			if (i.getTypeName().equalsIgnoreCase("WIFI")) {
				if (i.isConnected()) {
					wifiStatus = true;
				}
			}

			if (i.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (i.isConnected()) {
					gprsStatus = true;
				}
			}

			if (i.getTypeName().equalsIgnoreCase("ETHERNET")
					|| i.getTypeName().equalsIgnoreCase("ETH")) {

				if (i.isConnected()) {
					ethernetStatus = true;
				}
			}

		}

		return wifiStatus || gprsStatus || ethernetStatus;
	}

	public boolean isWifiOnly() {
		// Stays true when neither source yields a value.
		boolean isWifiOnly = true;
		String isWifiOnlyStr = getSystemProperty(PROP_IS_WIFI_ONLY,
				DEFAULT_DMS_PROP);
		Log.i(TAG, "isWifiOnlyStr[" + isWifiOnlyStr + "]");
		// Only the exact sentinel triggers the provider lookup. If the reflective read fails,
		// getSystemProperty returns an empty string; that takes the else branch and parses to
		// false.
		if (DEFAULT_DMS_PROP.equals(isWifiOnlyStr)) {
			String columnName = "wifi_only";
			Cursor c = null;
			try {
				c = getContentResolver().query(CONTENT_URI, null, null, null,
						null);
				// The result of moveToNext is ignored and the value comes from the cursor extras.
				// A null cursor throws inside the try, and the default is kept.
				c.moveToNext();
				Bundle returnBundle = c.getExtras();
				if (null != returnBundle) {
					isWifiOnly = returnBundle.getBoolean(columnName);
				}
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			} finally {
				if (c != null) {
					c.close();
				}
			}
			Log.i(TAG, "isWifiOnly get from provider: " + isWifiOnly);
		} else {
			try {
				// parseBoolean is true only for "true" in any letter case; any other text, such as
				// 1 or yes, gives false.
				isWifiOnly = Boolean.parseBoolean(isWifiOnlyStr);
			} catch (Exception e) {
			}
			Log.i(TAG, "isWifiOnly get from property: " + isWifiOnly);
		}
		return isWifiOnly;
	}

	public boolean isUserAgreeUpload() {
		// Mirrors isWifiOnly, using the consent property and the service_on key, but defaults to
		// false.
		boolean isUserAgreeUpload = false;
		String isAgreeUploadStr = getSystemProperty(PROP_IS_AGREE_UPLOAD,
				DEFAULT_DMS_PROP);
		Log.i(TAG, "isAgreeUploadStr[" + isAgreeUploadStr + "]");
		if (DEFAULT_DMS_PROP.equals(isAgreeUploadStr)) {
			String columnName = "service_on";
			Cursor c = null;
			try {
				c = getContentResolver().query(CONTENT_URI, null, null, null,
						null);
				c.moveToNext();
				Bundle returnBundle = c.getExtras();
				if (null != returnBundle) {
					isUserAgreeUpload = returnBundle.getBoolean(columnName);
				}
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			} finally {
				if (c != null) {
					c.close();
				}
			}
			Log.i(TAG, "isAgreeUpload get from provider: " + isUserAgreeUpload);
			return isUserAgreeUpload;
		} else {
			try {
				isUserAgreeUpload = Boolean.parseBoolean(isAgreeUploadStr);
			} catch (Exception e) {
			}
			Log.i(TAG, "isAgreeUpload get from property: " + isUserAgreeUpload);
		}
		return isUserAgreeUpload;
	}

	public String getAPRServerURL() {
		String aprServerUrl = "apr.upload.example";
		String columnName = "aprServerUrl";
		Cursor c = null;
		try {
			c = getContentResolver().query(CONTENT_URI, null, null, null, null);
			c.moveToNext();
			Bundle returnBundle = c.getExtras();
			// A missing key, or the literal text null from the provider, keeps the built-in
			// default address.
			if (null != returnBundle && returnBundle.getString(columnName) != null
					&& !"null".equals(returnBundle.getString(columnName))) {
				aprServerUrl = returnBundle.getString(columnName);
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return aprServerUrl;
	}

	/* Gets the DUT's information string from the settings provider */
	public String getDUTInfoString() {
		// Returns an empty string when the query fails. It returns null if the Bundle lacks the
		// key, because Bundle.getString returns null in that case.
		String info = "";
		String columnName = "stringDUT";
		Cursor c = null;
		try {
			c = getContentResolver().query(CONTENT_DUTINFO_URI, null, null,
					null, null);
			c.moveToNext();
			Bundle returnBundle = c.getExtras();
			if (null != returnBundle) {
				info = returnBundle.getString(columnName);
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return info;
	}

	private void checkBufferedSize(Context context, String uploadFolderPath) {
		Long totalSize = 0L;
		File uploadFolder = new File(uploadFolderPath);
		if (uploadFolder.exists()) {
			File[] uploadFiles = uploadFolder.listFiles();
			// Groups the folder's files by last-modified time, so files sharing a timestamp are
			// handled together, in listing order.
			LinkedHashMap<Long, LinkedList<File>> tailManyFileLHM = new LinkedHashMap<Long, LinkedList<File>>();
			ArrayList<Long> timeList = new ArrayList<Long>();
			for (File uploadFile : uploadFiles) {
				long fileLastModified = uploadFile.lastModified();
				if (!timeList.contains(fileLastModified)) {
					timeList.add(fileLastModified);
				}

				long oneFileSize = uploadFile.length();
				totalSize += oneFileSize;
				if (tailManyFileLHM.containsKey(fileLastModified)) {
					LinkedList<File> fileList = tailManyFileLHM
							.get(fileLastModified);
					fileList.add(uploadFile);
					tailManyFileLHM.put(fileLastModified, fileList);
				} else {
					LinkedList<File> fileList = new LinkedList<File>();
					fileList.add(uploadFile);
					tailManyFileLHM.put(fileLastModified, fileList);
				}
			}

			Comparator<Long> longComparator = new LongComparator();
			// Worked case: files totalling 250000000 bytes give an excess of 50000000, and files
			// are removed oldest first until the removed bytes exceed that excess. The test runs
			// before each removal, so the file that crosses the line is also removed. If the count
			// lands exactly on the excess, one more file goes.
			if (totalSize > UPLOAD_BUFFERED_SIZE) {
				UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
				Long spaceSize = totalSize - UPLOAD_BUFFERED_SIZE;
				Long fileSizeCount = 0L;

				try {
					// Ascending order puts the oldest timestamps first.
					Collections.sort(timeList, longComparator);
				} catch (IllegalArgumentException e) {
					Log.i(TAG, "Collections.sort(timeList, longComparator): "
							+ e.toString());
				}
				// delete the oldest files until the excess size is freed
				for (Long timeKey : timeList) {
					LinkedList<File> fileList = tailManyFileLHM.get(timeKey);
					for (File file : fileList) {
						if (fileSizeCount > spaceSize) {
							break;
						}
						fileSizeCount += file.length();
						try {
							// A failure to remove the record is ignored, and the file is still
							// deleted.
							dbHelper.delete(file);
						} catch (Exception e) {
						}
						file.delete();
					}
					if (fileSizeCount > spaceSize) {
						break;
					}
				}

				dbHelper.close();
			}
		}
	}

	/**
	 * Orders values ascending, the same as Long's natural order.
	 */
	private class LongComparator implements Comparator<Long> {

		public LongComparator() {
		}

		@Override
		public int compare(Long o1, Long o2) {
			if (o1.equals(o2)) {
				return 0;
			}
			if (o1 > o2) {
				return 1;
			} else {
				return -1;
			}
		}

	}

	/**
	 * Age alone decides here: every file older than the 90-day window whose name contains a
	 * deleteSet entry is removed, with no size limit and no early stop.
	 */
	private void checkPeriodBuffered(Context context, String uploadFolderPath) {
		boolean shouldDelete = false;
		File uploadFolder = new File(uploadFolderPath);
		Long currentDate = (new Date()).getTime();
		Set<String> deleteSet = new HashSet<String>();
		deleteSet.add("STB");
		if (uploadFolder.exists()) {
			File[] uploadFiles = uploadFolder.listFiles();
			LinkedHashMap<Long, LinkedList<File>> tailManyFileLHM = new LinkedHashMap<Long, LinkedList<File>>();
			ArrayList<Long> timeList = new ArrayList<Long>();
			for (File uploadFile : uploadFiles) {
				long fileLastModified = uploadFile.lastModified();
				if (!timeList.contains(fileLastModified)) {
					timeList.add(fileLastModified);
				}
				long oneFileSize = uploadFile.length();
				if (tailManyFileLHM.containsKey(fileLastModified)) {
					LinkedList<File> fileList = tailManyFileLHM
							.get(fileLastModified);
					fileList.add(uploadFile);
					tailManyFileLHM.put(fileLastModified, fileList);
				} else {
					LinkedList<File> fileList = new LinkedList<File>();
					fileList.add(uploadFile);
					tailManyFileLHM.put(fileLastModified, fileList);
				}
			}

			Comparator<Long> longComparator = new LongComparator();
			UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
			// 90 days = 90*24*60*60*1000 = 7776000000 ms
			Long timeSize = 7776000000L;
			Long fileSizeCount = 0L;

			try {
				Collections.sort(timeList, longComparator);
			} catch (IllegalArgumentException e) {
				Log.i(TAG, "Collections.sort(timeList, longComparator): "
						+ e.toString());
			}
			for (Long timeKey : timeList) {
				LinkedList<File> fileList = tailManyFileLHM.get(timeKey);
				// age of the files in this group
				Long compare = currentDate - timeKey;
				for (File file : fileList) {
					if (compare > timeSize) {
						shouldDelete = true;
					} else {
						shouldDelete = false;
					}

					if (shouldDelete) {
						for (String deleteFileType : deleteSet) {
							if (file.getName().contains(deleteFileType)) {
								try {
									// If the first database call throws, the second is skipped,
									// but the file is still deleted.
									dbHelper.delete(file);
									dbHelper.deleteUploadFileInfo(file.getName());
								} catch (Exception e) {
									Log.i(TAG,
											"checkBufferedSize:dbHelper.deleteForceUploadFile("
													+ file.getName()
													+ ") Msg: " + e.toString());
								}
								file.delete();
							}
						}
					}
				}
			}
			dbHelper.close();
		}
	}

	private void updateAgentInfo(Context context, String uploadFolder,
			String agentLabel, String serviceClassName) {
		// Uses MODE_MULTI_PROCESS for the shared file, and commits each key synchronously in its
		// own edit.
		SharedPreferences sP = context.getSharedPreferences(AGENT_INFO,
				MODE_MULTI_PROCESS);
		sP.edit().putString(UPLOAD_FOLDER, uploadFolder).commit();
		sP.edit().putString(AGENT_LABEL, agentLabel).commit();
		sP.edit().putString(SERVICE_CLASS_NAME, serviceClassName).commit();
	}

	/**
	 * Synchronized on this helper, so concurrent calls on one instance run one at a time. Files
	 * that no longer exist are skipped, and each included file is followed by a 300 ms pause.
	 */
	public synchronized ArrayList<UploadFileInfo> checkUploadFiles(
			Context context, File[] files) {
		ArrayList<UploadFileInfo> uploadFiles = new ArrayList<UploadFileInfo>();
		for (File uploadFile : files) {
			if (uploadFile.exists()) {
				UploadFileInfo uploadFileInfo = getUploadFileInfo(uploadFile);
				uploadFiles.add(uploadFileInfo);

				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
		}
		return uploadFiles;
	}

	/**
	 * Both name fields start as the file's own name, and isResend starts true. ContentLength and
	 * CheckSum describe the file as it is at this moment.
	 */
	public UploadFileInfo getUploadFileInfo(File uploadFile) {
		UploadLog uploadLog = new UploadLog();
		UploadFileInfo uploadFileInfo = new UploadFileInfo();
		uploadFileInfo.uploadFileName = uploadFile.getName();
		uploadFileInfo.oriFileName = uploadFile.getName();
		uploadFileInfo.isResend = true;
		uploadFileInfo.ContentLength = uploadFile.length();
		uploadFileInfo.CheckSum = uploadLog.getFileCRCValue(uploadFile);
		uploadFileInfo.file = uploadFile;
		return uploadFileInfo;
	}

	/**
	 * Writes the running flag into the provider's record row; the update count is not checked.
	 */
	public void updateUploadServiceStatus(boolean isRunning) {
		ContentValues cv = new ContentValues();
		cv.put(APR_SERVICE_STATUS, isRunning);
		getContentResolver().update(CONTENT_URI, cv, null, null);
	}

	/**
	 * Calls android.os.SystemProperties.get(String, String) by reflection. Any failure, including
	 * a non-String default that invoke rejects, is printed and yields an empty string rather than
	 * the default.
	 */
	public static String getSystemProperty(String property,
			Object propertyDefaultValue) {
		String property_value = "";
		try {
			Class SystemProperties = Class
					.forName("android.os.SystemProperties");
			Class[] typeArgs = new Class[2];
			typeArgs[0] = String.class;
			typeArgs[1] = String.class;
			java.lang.reflect.Method get = SystemProperties.getMethod("get",
					typeArgs);
			Object[] valueArgs = new Object[2];
			valueArgs[0] = property;
			valueArgs[1] = propertyDefaultValue;
			property_value = (String) get.invoke(null, valueArgs);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return property_value;
	}

}
