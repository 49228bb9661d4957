/*
 * A background Android service that periodically uploads log files from an external-storage cache
 * folder to one of two server URLs. On creation it opens the preferences used by BLUtils, then
 * probes the outer-network URL; either callback records which URL to use and starts a five-minute
 * timer. Each tick sorts the folder: recent, changed crash logs from today are zipped and posted
 * one at a time with email requested, while other logs are gathered into fileList and posted
 * together in one multipart request. The upload callbacks run on OkHttp threads; they delete the
 * temporary archives, record modification times or delete originals on success, and clear
 * fileList.
 */
package com.norvidor.log.Service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.norvidor.log.Common.BLCommon;
import com.norvidor.log.Common.BLUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class LogService extends Service {
	private static final String TAG = "LogService";
	/**
	 * Milliseconds between timer runs, 300000 = 5 minutes; BLUtils.isSendCrash also uses it as its
	 * unit of file age.
	 */
	public static int UPDATE_INTERVAL = 300000; // 5min
	private Timer timer = new Timer();
	private OkHttpClient sClient = new OkHttpClient();
	private String body;
	// 存放已更新过的文件最后修改时间
	public static SharedPreferences LogTimeSP; 
	/**
	 * Shared with BLUtils and assigned in onCreate, so the static BLUtils checks need this service
	 * to have been created first.
	 */
	public static SharedPreferences.Editor editor;
	private String sendEmail = "1"; // 有发邮件
	private String noSendEmail = "0"; // 没发邮件
	private Request request;
	/**
	 * Set from the start intent; when true, non-crash logs are kept after upload and their times
	 * recorded instead of being deleted.
	 */
	private boolean isUpload = false;
	/**
	 * Set once by the startup probe in getInternetType; selects the upload URL for every request.
	 */
	private boolean isOuterNet = false;
	/**
	 * Filled by the timer and emptied by clear only in sendLog's callbacks, so a tick's entries
	 * stay until the server answers or the call fails.
	 */
	private List<File> fileList = new ArrayList<File>();// 需要发送给服务器的信息日志
	public static String PATH_LOGCAT = Environment.getExternalStorageDirectory() + "/Android/data/" + "BLLog/" + "cache"; // log存放的路径
	public static String PATH_COPY = Environment.getExternalStorageDirectory() + "/Android/data/" + "BLLog/" + "LogcatCopy"; // 存放需要上传的压缩包路径
	/**
	 * Daily cap on counted non-crash files outside upload mode; upDataTime counts against it and
	 * nowTime holds the day that count belongs to.
	 */
	private int upDataMaxTime = 3;
	private int upDataTime = 0;
	private String nowTime = "";
	private SimpleDateFormat sdf;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	private Context context;
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		LogTimeSP = getSharedPreferences("logData", Context.MODE_PRIVATE);
		editor = LogTimeSP.edit();
		new File(PATH_COPY).mkdirs();
		// The timer is started only from this probe's callbacks, so no scan runs until the probe
		// request completes or fails.
		getInternetType();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent leaves isUpload at its previous value.
		if(intent != null) {
			isUpload = intent.getBooleanExtra("isUpload", false);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    	// Stops further scheduled scans.
    	if(timer != null)
    		timer.cancel();
    }
	private void searchFile() {
		  timer.schedule(new TimerTask() {
		         @SuppressLint("SimpleDateFormat")
				public void run() {
		        	Log.e(TAG, "start send log");
		        	File file = new File(PATH_LOGCAT);
		        	// The task runs at once and then every UPDATE_INTERVAL on the Timer's single
		        	// thread, and does nothing while the folder is missing or no network is up.
		        	if (file.isDirectory() && isNetworkConnected(context)) {
		        		File[] fileArray = file.listFiles();
		        		// For example, 25 files gives 25/10 = 2, so the cap becomes 3*(2+1) = 9;
		        		// with fewer than 10 files the cap keeps its earlier value.
		        		int num = fileArray == null ? 0 : fileArray.length;
		        		// Three files a day, three more for each full ten in the folder.
		        		if(num/10 != 0)
		        			upDataMaxTime = 3*(num/10+1);
		        		String time = sdf.format(new Date());
		        		// Logs the cap only on a tick whose date differs from the last counted
		        		// day.
		        		if(!nowTime.equals(time))
		        			Log.e(TAG, "upDataMaxTime = " + upDataMaxTime);
		        		if(fileArray == null || fileArray.length == 0)
		        			return;
		        		for (int i = 0; i < fileArray.length; i++) {
		        			// keepIfRecent has already deleted files four or more hours old, so
		        			// only recent files go on.
		        			if(BLUtils.keepIfRecent(fileArray[i])){ // 超过3小时的log删除
			        			if(fileArray[i].getName().contains("crash")) { // 是否为报错日志
			        				if(BLUtils.isToday(fileArray[i]) == false){ // 不为同一天的报错日志，删除
			        					fileArray[i].delete();
			        				}else{
				        				// A crash log is sent only if its time differs from the
				        				// stored one and it changed within the last 20 minutes;
				        				// otherwise isSendCrash stores its time, which silences it
				        				// until it changes again.
				        				if(BLUtils.isEditFile(fileArray[i])){ // 判断有没有编辑过  true 有编辑过
				        					if(BLUtils.isSendCrash(fileArray[i]))// 最近修改过的报错日志才发送给服务器
				        						sendCrashLog(fileArray[i]);
				        				}
			        				}
			        			}else{
			        				Log.e(TAG, "time = " + time);
					    			// In upload mode up to ten changed files are queued per batch,
					    			// with no daily cap.
					    			if(isUpload){
					    				if(fileList.size() < 10){
						        			if(BLUtils.isEditFile(fileArray[i])){
						        				fileList.add(fileArray[i]);
						        			}
						        		}
					    			}else{
					    				// Once the daily count is used up, the counter resets only
					    				// on the first tick of a new day, and the file at hand is
					    				// skipped that round.
					    				if(upDataTime >= upDataMaxTime){
					    					if(!nowTime.equals(time)){
					    						upDataTime = 0;
					    						nowTime = time;
					    					}
					    				}else{
					    					// Only files from earlier days are queued, but every
					    					// file examined here counts toward the cap, whether it
					    					// is queued or not.
					    					if((BLUtils.isToday(fileArray[i]) == false) && fileList.size() < 10)
					    						fileList.add(fileArray[i]);
					    					upDataTime++;
					    					nowTime = time;
					        			}
					    			}
			        			}
		        			}
		        		}
		        		// Posts whatever was collected; with an empty list sendLog returns without
		        		// a request.
		        		sendLog();
		        	}
			     }
		  }, 0,UPDATE_INTERVAL);
	}
	// 发送崩溃日志
	private void sendCrashLog(final File file) {
		try {
			// The archive is written to PATH_COPY as the file name plus .rar; zipFiles deletes it
			// on failure, so the existence check below skips the upload.
			BLUtils.zipFiles(file, new File(PATH_COPY+ File.separator + file.getName()+".rar"));
			Log.e(TAG, "send Crash log");
			final File copyFile = new File(PATH_COPY+ File.separator + file.getName()+".rar");
			if(!copyFile.exists())
				return;
			RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), copyFile);
			// Crash reports use needEmail 1 and logType 1.
			RequestBody requestBody = new MultipartBuilder()  
			.type(MultipartBuilder.FORM)  
			.addFormDataPart("upload_file[]", copyFile.getName(), fileBody)  
			.addFormDataPart("action", "upload_file")  
			.addFormDataPart("needEmail", sendEmail)  
			.addFormDataPart("systemType[]", "2")  
			.addFormDataPart("logType[]", "1")  
			.build();
			if(isOuterNet){
				request = new Request.Builder().url(BLCommon.UPDATA_OUT_NET)  
				.post(requestBody)  
				.build();
			}else{
				request = new Request.Builder().url(BLCommon.UPDATA_NET)  
				.post(requestBody)  
				.build();
			}
			sClient.newCall(request).enqueue(new Callback() {  
				@Override  
				public void onFailure(Request request, IOException e) {
					Log.e(TAG, "e = " + e);
					if(copyFile.isFile() && copyFile.exists()){ // 删除压缩包
    					copyFile.delete();
    				}
				}  
				@Override  
				public void onResponse(Response response) throws IOException {
					// string() reads the whole body and closes it.
					body = response.body().string();
					Log.e(TAG, "body = " + body);
					// success stays 0 if the body is not JSON or lacks the key, so no time is
					// stored and the crash log may be sent again on a later tick.
					int success = 0;
					try {
						JSONObject jsonObj = new JSONObject(body);
						success = jsonObj.getInt("success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Storing the file's current time makes isEditFile false for it until it
					// changes again.
					if(1 == success) { // 发送日志成功   更新时间
						editor.putLong(file.getName(), file.lastModified());// 记录上次编辑时间
						editor.commit();
					}
					if(copyFile.isFile() && copyFile.exists()){ // 删除压缩包
    					copyFile.delete();
    				}
				}  
			});  
		} catch (Exception e) {
		}
	}
	// 发送信息日志
	private void sendLog() {
		try {
			if(fileList.size() == 0)
				return;
			Log.e(TAG, "send info log");
			// One request carries all queued files: each adds an upload_file[] part plus its own
			// systemType[] and logType[] 2 entries, and action and needEmail 0 are appended once
			// afterwards.
			MultipartBuilder build = new MultipartBuilder().type(MultipartBuilder.FORM);
			Log.e(TAG, "fileList.size() = " + fileList.size());
			for (int i = 0; i < fileList.size(); i++) {
				BLUtils.zipFiles(fileList.get(i), new File(PATH_COPY+ File.separator + fileList.get(i).getName()+".rar"));
				Log.e(TAG, "send Crash log");
				final File copyFile = new File(PATH_COPY+ File.separator + fileList.get(i).getName()+".rar");
				Log.e(TAG, "copyFile = "+copyFile.exists());
				if(copyFile.exists()){
					RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), copyFile);
					 build.addFormDataPart("upload_file[]", copyFile.getName(), fileBody)
					.addFormDataPart("systemType[]", "2")
					.addFormDataPart("logType[]", "2");
				}else{
					fileList.remove(i--); // Not zipped, so neither sent nor deleted.
				}
			}
			RequestBody requestBody = build
			.addFormDataPart("action", "upload_file")  
			.addFormDataPart("needEmail", noSendEmail)  
			.build();  
			if(isOuterNet){
				request = new Request.Builder().url(BLCommon.UPDATA_OUT_NET)  
				.post(requestBody)  
				.build();
			}else{
				request = new Request.Builder().url(BLCommon.UPDATA_NET)  
				.post(requestBody)  
				.build();
			}
			sClient.newCall(request).enqueue(new Callback() {  
				@Override  
				public void onFailure(Request request, IOException e) {
					Log.e(TAG, "e = " + e);
					// On failure only the archives are removed; the originals stay on disk and may
					// be collected again on a later tick.
					for (int i = 0; i < fileList.size(); i++) {
						File copyFile = new File(PATH_COPY + File.separator + fileList.get(i).getName() + ".rar"); // 删除压缩包
						if (copyFile.isFile() && copyFile.exists()) {
							copyFile.delete();
						}
					}
					fileList.clear();
				}  
				@Override  
				public void onResponse(Response response) throws IOException {
					body = response.body().string();
					Log.e(TAG, "body = " + body);
					int success = 0;
					try {
						JSONObject jsonObj = new JSONObject(body);
						success = jsonObj.getInt("success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// On success, outside upload mode the originals are deleted; in upload mode
					// their times are stored so unchanged files are not queued again.
					if(1 == success) { // 发送日志成功   更新时间
						for (int i = 0; i < fileList.size(); i++) {
							if(!isUpload){ // 删除原文件
								fileList.get(i).delete();
							}else{
								editor.putLong(fileList.get(i).getName(), fileList.get(i).lastModified());// 记录上次编辑时间
								editor.commit();
							}
							File	copyFile = new File(PATH_COPY + File.separator + fileList.get(i).getName() + ".rar"); // 删除压缩包
	    					if (copyFile.isFile() && copyFile.exists()) {
	    						copyFile.delete();
	    					}
						}
					}
						// The list empties whatever the answer, so a rejected batch is retried
						// only by being collected afresh.
						fileList.clear();
				}  
			});  
		} catch (Exception e) {
		}
	}

	// 启动时检测网络情况
	private void getInternetType() {
		// A plain GET to the outer URL: any HTTP response, even an error status, counts as outer
		// network, and only a call failure selects the inner URL.
		request = new Request.Builder().url(BLCommon.UPDATA_OUT_NET).build();
		sClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e(TAG, "内网");
				isOuterNet = false;
				searchFile();
			}

			@Override
			public void onResponse(Response response) throws IOException {
				Log.e(TAG, "外网");
				// The body is never read, so it is closed here.
				response.body().close();
				isOuterNet = true;
				searchFile();
			}
		});
	}
	/**
	 * Returns false for a null context or when there is no active network; otherwise it returns
	 * the active network's availability flag.
	 */
	public static boolean isNetworkConnected(Context context) {  
        if (context != null) {  
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
            if (mNetworkInfo != null) {  
                return mNetworkInfo.isAvailable();  
            }  
        }  
        return false;  
    }
}
