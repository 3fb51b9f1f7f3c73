package com.fenrotix.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.github.kevinsawicki.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shared static state. register() must run before any crash, because the handler reads mFilesPath
 * and the version fields written there.
 */
public class ExceptionHandler {
	private final static String TAG = "ExceptionHandler";
	public final static String mTraceVersion = "1.0.0";
	public final static String mURL = System.getProperty("sharemuch.host", "https://crash-reports.example") + "/report.php";
	
	private static String[] mStackTraceFileList = null;
	public static String mFilesPath = null;
	public static String mAppVersion = "unknown";
	public static String mAppPackage = "unknown";
	public static String mModel = "unknown";
	public static String mAndroidVersion = "unknown";

    /**
     * Fills the static fields, installs the crash handler once and starts a background upload.
     * Returns true when trace files already existed at the time of the call.
     */
    public static boolean register(Context context) {
    	// Get information about the Package
    	Debug.i(TAG, "Registering default exceptions handler");

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);        	
            mAppVersion = pi.versionName;
            mAppPackage = pi.packageName;
            // If the package lookup fails, these fields keep their earlier values and mFilesPath
            // stays null.
            mFilesPath = context.getFilesDir().getAbsolutePath();
            mModel = Build.MODEL;
            mAndroidVersion = Build.VERSION.RELEASE;        	

        }
        catch (PackageManager.NameNotFoundException e) {
        	Debug.e(TAG, "NameNotFoundException:", e);
        }
    	
    	Debug.i(TAG, "TRACE_VERSION: " + mTraceVersion);
    	Debug.d(TAG, "APP_VERSION: " + mAppVersion);
    	Debug.d(TAG, "APP_PACKAGE: " + mAppPackage);
    	Debug.d(TAG, "FILES_PATH: " + mFilesPath);
    	Debug.d(TAG, "URL: " + mURL);
    	// Search for stack traces in the MAIN directory
    	boolean stackTracesFound = false;
    	// This call also caches the file list, and the upload thread started below reuses that
    	// cached list.
    	String[] list = searchForStackTraces();
    	if ((list != null) && (list.length > 0)) {
    		stackTracesFound = true;
    	}    	

    	    	
        //Register the Uncaught Exception Handler that will write any
    	//uncaught exceptions to the file system - if not already done
    	Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
    	if (currentHandler != null) {
    		Debug.d(TAG, "current handler class="+currentHandler.getClass().getName() ); 
    	}
    	
    	// don't register again if already registered
    	if (!(currentHandler instanceof DefaultExceptionHandler)) {
    		// register Handler
    		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
    	}
    	
    	// Transmit stack traces in the background
		new Thread() {
			@Override public void run() {
				submitStackTraces();
			}
		}.start();
    	
    	return stackTracesFound;
    }
 
    /**
     * Returns the cached list until submitStackTraces clears it, so files written after the first
     * scan are only seen later. dir.list() gives null if the directory can't be read.
     */
    private static String[] searchForStackTraces() {
    	if (mStackTraceFileList != null){
    		return mStackTraceFileList;
    	}
    	File dir = new File(mFilesPath + "/");
    	// Try to create the files folder if it doesn't exist
    	dir.mkdir();
    	// Filter for ".stacktrace" files
    	FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        };
        mStackTraceFileList = dir.list(filter);
        return mStackTraceFileList;
    }
    
    /**
     * Look into the files folder to see if there are any "*.stacktrace" files.
     * If any are present, submit them to the trace server.
     */
    public static void submitStackTraces() {   
    	Vector<String> successList = new Vector<String>();
    	try {
    		Debug.d(TAG, "Looking for exceptions in: " +  mFilesPath);
    		String list[] = searchForStackTraces();
    		if ((list != null) && (list.length > 0)) {
    			Debug.d(TAG, "Found " +  list.length + " stacktrace(s)");
    			for (int i = 0; i < list.length; i++) {
    				String filePath = mFilesPath + "/" + list[i];
    				Debug.d(TAG, "Stacktrace in file '" + filePath);
    				String version = null;
    				String androidVersion = null;
    				String phoneModel = null;
    				StringBuilder contents = new StringBuilder();
    				BufferedReader input = new BufferedReader(new FileReader(filePath));
    				String line = null; //not declared within while loop
    				/* readLine is a bit quirky :
                        it returns the content of a line MINUS the newline.
                        it returns null only for the END of the stream.
                        it returns an empty String if two newlines appear in a row.
                    	*/
    				try {
    					while (( line = input.readLine()) != null){
    						// The first three lines are the header written by DefaultExceptionHandler.
    						// Everything after them is the trace itself.
    						if (androidVersion == null) {
    							androidVersion = line;
    							continue;
    						}
    						else if (phoneModel == null) {
    							phoneModel = line;
    							continue;
    						}
    						else if (version == null) {
    							version = line;
    							continue;
    						}
    						contents.append(line);
    						// readLine strips line endings, so they are added back here.
    						contents.append(System.getProperty("line.separator"));
    					}
    				}
    				finally {
    					// Closed on an I/O error too.
    					input.close();
    				}
    				String stacktrace = contents.toString();

    				Debug.d(TAG, "Transmitting stack trace: " + stacktrace);
    			
    				HttpRequest request = HttpRequest.post(mURL);
					
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("package_name",mAppPackage));
					nvps.add(new BasicNameValuePair("package_version",version));
					nvps.add(new BasicNameValuePair("phone_model",phoneModel));
					nvps.add(new BasicNameValuePair("os_version",androidVersion));
					nvps.add(new BasicNameValuePair("stacktrace",stacktrace));	
					nvps.add(new BasicNameValuePair("type","Android"));	
					// deviceId is sent only when getInstance() returns non-null.
					if (SmartDeviceEx.getInstance() != null) {
						nvps.add(new BasicNameValuePair("deviceId",SmartDeviceEx.getInstance().mDeviceID));						
					}

					// The pairs are form-encoded into a UTF-8 string, and that string is sent as
					// the body.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,"UTF-8");										
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					entity.writeTo(baos);
					// Read the stream into a string 
					String strContent = baos.toString("UTF-8");
										
					Debug.d(TAG, "entity:" + strContent);
    				String response = request.send(strContent).body();  					
    				Debug.d(TAG, "response:" + response);
    				
    				// Posted, mark the file for deletion
    				successList.add(list[i]);
    			}
    		}
    	}
    	catch(Exception e) {
    		// Any exception ends the loop. Files posted before it are still deleted in the finally
    		// block, and the rest stay for the next run.
    		Debug.e(TAG, "Exception:", e);
    	}
    	finally{    		
			try {
				// Go through the list of successfully posted stack traces
				Iterator<String> iterator = successList.iterator();
				while (iterator.hasNext()) {
					String filename = iterator.next(); 
					File file = new File(mFilesPath + "/" + filename);
					file.delete();
				}
				// Clearing the cache makes the next search rescan the directory.
				mStackTraceFileList = null;
			}
			catch(Exception ee) {
	    		Debug.e(TAG, "Exception:", ee);
	    	}
    	}    	
    } 

}
