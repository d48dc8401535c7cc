package com.cydevia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.cydevia.hudcontrol.HudApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes to logcat and, when enabled, appends to a file on external storage. That file is deleted
 * after three days and is not grown past 1 MiB.
 */
public class LogWrapper {
    
    private static final File logFile = new File(Environment.getExternalStorageDirectory(), "HudControl.log");
    private static final String LOG_FILE_NAME = "HudControl.log";
    private static final Date logTime = new Date();
    private static final SimpleDateFormat logTimeFormater = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ");

    private static boolean storeLogToFile = false;
    private static int logLevel = Log.VERBOSE;
    private static final int MAX_FILE_SIZE = 1024*1024;

    private static boolean mIsCreateFile = true;
	private static Context mContext = null;

	// cydevia : 3day log file
	private static final int THREE_DAY = 1000 * 60 * 60 * 24 * 3;
	private static HudApplication hudApplication=null;
	private static SharedPreferences.Editor editor;
	public static final String KEY_LOG_CREATE_FILE_TIME_PREFERENCE = "cydevia_log_file_pref"; // cydevia : 3day log file

    
    public static void deleteLogfile() {
        synchronized(LogWrapper.class) {
            if(logFile.exists()) {
                logFile.delete();
            }
        }
    }    

    /**
     * Must run before file logging is used, since printf reads the settings and editor taken here.
     * The context's application must be a HudApplication, or the cast throws.
     */
    public static void setStoreLog(final Context c, final boolean printOn) {
        synchronized(LogWrapper.class) {
            storeLogToFile = printOn;
            mContext = c;
            
            // cydevia : 3day log file
            hudApplication = (HudApplication) mContext.getApplicationContext();
            editor = hudApplication.editor;
            
        }
    }
    
    public static void setLogLevel(final int level) {
        synchronized(LogWrapper.class) {
            logLevel = level;
        }
    }
    
    public static void d(final String tag, final String msg) {
        printf(Log.DEBUG, tag, msg);
    }
    
    public static void v(final String tag, final String msg) {
        printf(Log.VERBOSE, tag, msg);
    }
    
    public static void i(final String tag, final String msg) {
        printf(Log.INFO, tag, msg);
    }

    public static void w(final String tag, final String msg) {
        printf(Log.WARN, tag, msg);
    }

    public static void e(final String tag, final String msg) {
        printf(Log.ERROR, tag, msg);
    }

    /**
     * One lock guards the shared Date, the SimpleDateFormat (which is not thread-safe) and the
     * file append.
     */
    private static void printf(final int level, final String tag, final String msg) {
        synchronized(LogWrapper.class) {
    
            // Messages below the level return here, so they reach neither the file nor logcat.
            if(level < logLevel) return;
            if(storeLogToFile) {
                FileWriter f;
                // Once the file reaches 1 MiB, only logcat output continues until it is three days
                // old; then the age check below deletes it and file logging starts again.
                if (logFile.length() < MAX_FILE_SIZE || System.currentTimeMillis()
                        - hudApplication.settings.getLong(KEY_LOG_CREATE_FILE_TIME_PREFERENCE, 0) >= THREE_DAY) {
        
                    // cydevia : 3day log file
                	long nowTime = System.currentTimeMillis();
                	// With no stored time the default is now, so the difference is 0 and nothing
                	// is deleted.
                	long saveTime = hudApplication.settings.getLong(KEY_LOG_CREATE_FILE_TIME_PREFERENCE, nowTime);
                	
                	// THREE_DAY is 1000*60*60*24*3 = 259,200,000 ms, well inside int range.
                	long diffTime = nowTime - saveTime; 
                	
                	if(diffTime >= THREE_DAY){ // 3일이 지났다면
                		deleteLogfile(); // 로그 파일 삭제
                	}
                	
                	
                    logTime.setTime(nowTime);
                    String str = "";
                    
                    switch(level)
                    {
                    case Log.VERBOSE:
                        str = String.format("%s V/%s: %s\n", logTimeFormater.format(logTime), tag, msg);
                        break;
                    case Log.INFO:
                        str = String.format("%s I/%s: %s\n", logTimeFormater.format(logTime), tag, msg);
                        break;
                    case Log.WARN:
                        str = String.format("%s W/%s: %s\n", logTimeFormater.format(logTime), tag, msg);
                        break;
                    case Log.ERROR:
                        str = String.format("%s E/%s: %s\n", logTimeFormater.format(logTime), tag, msg);
                        break;
                    case Log.DEBUG:
                    // Unknown levels are formatted with the D prefix.
                    default:
                        str = String.format("%s D/%s: %s\n", logTimeFormater.format(logTime), tag, msg);
                        break;
                    
                    }
                    try {
                		// Deleting the file above resets the flag, so the new file's creation time
                		// gets stored; so does a file with no stored time.
                		if (!logFile.exists() || !hudApplication.settings.contains(KEY_LOG_CREATE_FILE_TIME_PREFERENCE)) { // 로그 파일이 삭제되었다면
                    		mIsCreateFile = false; // 로그파일 생성 하도록
                		}
                        f = new FileWriter(logFile, true);
                        try {
                            f.write(str);
                        } finally {
                            f.close();
                        }
                        
                        // cydevia : 3day log file
                        if(!mIsCreateFile){ // 로그 파일을 생성 한 경우 만 uptime 값을 변경 해 준다.
                        	// Only a new file's time is stored, so a restart keeps the stored time.
                        	mIsCreateFile = true; // 파일명을 중복 생성하지 않기 위해 변수 값을 변경한다.
                        	nowTime = System.currentTimeMillis();
                        	editor.putLong(KEY_LOG_CREATE_FILE_TIME_PREFERENCE, nowTime);
                    		editor.commit();
                    		
                        }
             
                    }
                    catch(Exception e) {
                        // Write failures are swallowed, and the logcat line below is still
                        // printed.
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.println(level, tag, msg);
    }
    
    
}
