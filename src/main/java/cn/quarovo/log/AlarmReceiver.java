/*
 * Handles an alarm broadcast that watches a process by pid. While that pid is among the running
 * app processes it returns at once; once the pid is gone it cancels the alarm, builds a text
 * report and posts a notification. The report holds package, version and device fields, then
 * matching lines of a one-off logcat dump, then a block of Build properties. Tapping the
 * notification opens NotificationActivity with the report in the "mailbody" extra. getApkInfo and
 * getSvn read an "svn" metadata string from an installed package.
 */
package cn.quarovo.log;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.quarovo.ui.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver 
{
	StringBuilder sb = new StringBuilder();
	int mPid = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		mPid = intent.getIntExtra("pid", 0);
		ActivityManager activityMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityMgr.getRunningAppProcesses();
		// Finding the pid means the watched process still runs, so this broadcast ends without
		// cancelling the alarm.
		for(ActivityManager.RunningAppProcessInfo rpi : runningProcesses)
		{
			//game is running
			if(rpi.pid == mPid)
			{
				return;
			}
		}
		// game is closed
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// cancel only finds the alarm if this PendingIntent matches the one that scheduled it
		// (same component, request code 0); extras are not part of that match.
		Intent in = new Intent(context, AlarmReceiver.class);
		PendingIntent pendInt = PendingIntent.getBroadcast(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.cancel(pendInt);
		
		String packageName = intent.getStringExtra("packagename");
		String gameName = intent.getStringExtra("gamename");
		int svn = intent.getIntExtra("svn", 0);		
		int sdk_int = Build.VERSION.SDK_INT;
		String manufacturer = Build.MANUFACTURER;
		String brand = Build.BRAND;
		// Header format: name=<package>,svn=<n>,sdk=<n>,brand=<b>,manufacturer=<m>; svn is 0 when
		// the extra is absent.
		sb.append("name=");
		sb.append(packageName);
		sb.append(",svn=");
		sb.append(String.valueOf(svn));
		sb.append(",sdk=");
		sb.append(String.valueOf(sdk_int));
		sb.append(",brand=");
		sb.append(brand);
		sb.append(",manufacturer=");
		sb.append(manufacturer);
		sb.append("\n");
		if(packageName != null)
		{
			sb.append(new StringBuilder(packageName).append('\n').toString());
		}		
		try        
        {            	
			// logcat -d dumps the main buffer once and exits; -v threadtime puts pid and tid on
			// each line so the pid filter below can match.
			ArrayList<String> cmdLine = new ArrayList<String>();
			cmdLine.add("logcat");//$NON-NLS-1$
	        cmdLine.add("-d");//$NON-NLS-1$
	        cmdLine.add("-b");//$NON-NLS-1$
	        cmdLine.add("main");//$NON-NLS-1$
	        cmdLine.add("-v");//$NON-NLS-1$
	        cmdLine.add("threadtime");//$NON-NLS-1$
	        ArrayList<String> clearLog = new ArrayList<String>();	   
	        clearLog.add("logcat");//$NON-NLS-1$
	        clearLog.add("-c");//$NON-NLS-1$
            final Process process = Runtime.getRuntime().exec(cmdLine.toArray(new String[cmdLine.size()]));
	        // A 128 KB buffer (128 × 1024 = 131,072 chars) for reading the dump.
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 128	* 1024);	        
	        String str = null;
	        // intercept logs
	        while ((str = bufferedReader.readLine()) != null)  
	        {
	        	// A line is kept if it contains the pid as text, or contains both "DEBUG" and the
	        	// package name. Matching is by substring, so pid 12 also keeps lines holding 112
	        	// or a time field with 12.
	        	if ( ( str.indexOf( String.valueOf( mPid ) ) == -1)  && (str.indexOf( "DEBUG" ) == -1 || packageName == null || str.indexOf( packageName ) == -1) )
	            {
	        		continue;
	            }
	        	sb.append(str);	
	        	sb.append('\n');
	        }
	        // Reached only when reading succeeds; on IOException the report still proceeds with
	        // the lines gathered so far.
	        bufferedReader.close();
	        process.destroy();
        } catch (IOException e){         		
        	Log.i("lht", "Exception");
    		e.printStackTrace();        		
        }
		
		NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, NotificationActivity.class);		
		// Phone information goes last, after the log lines.
		getPhoneInfo(sb);
		notificationIntent.putExtra("mailbody", sb.toString());
		notificationIntent.putExtra("gamename", gameName);
		// NEW_TASK is needed because the receiver's Context is not an Activity.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so a tap
        // shows the newest report.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
                
        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = "错误日志";
        if(gameName != null)
        {
        	// Prefixes the game name to the fixed ticker text.
        	tickerText = new StringBuilder(gameName).append(tickerText).toString();
        }        
        long when = System.currentTimeMillis();
        	
        Notification notification = new Notification(icon, tickerText, when);
        CharSequence contentTitle = "错误日志";
        CharSequence contentText = "错误日志";
        // Auto-cancel removes the notification once tapped; the id is always 1, so a later report
        // replaces one still showing.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);	
		notificationMgr.notify(1, notification);
	}
	
	/**
	 * Appends a framed block of Build fields, one "key:value" per line.
	 */
	void getPhoneInfo(StringBuilder sb) 
	{
		Log.i("lht", "getphoneinfo");
		sb.append("--------------------------Phone infomation----------------------------\n");
		sb.append("board:" + Build.BOARD + "\n");
		sb.append("brand:" + Build.BRAND + "\n");
		sb.append("cpu_abi:" + Build.CPU_ABI + "\n");
		sb.append("display:" + Build.DISPLAY + "\n");
		sb.append("fingerprint:" + Build.FINGERPRINT + "\n");
		sb.append("manufacturer:" + Build.MANUFACTURER + "\n");
		sb.append("model:" + Build.MODEL + "\n");
		sb.append("product:" + Build.PRODUCT + "\n");
		sb.append("type:" + Build.TYPE + "\n");
		sb.append("user:" + Build.USER + "\n");
		sb.append("sdk:" + Build.VERSION.SDK + "\n");
		sb.append("sdk_int:" + Build.VERSION.SDK_INT + "\n");
		sb.append("-----------------------------------------------------------------------\n");
	}
	
	/**
	 * Appends the "svn" metadata string between rules; if the package is not found, the exception
	 * is only printed and the block stays empty.
	 */
	void getApkInfo(StringBuilder sb, String packageName, Context context) 
	{
		sb.append("--------------------------Apk infomation------------------------------\n");			
		try 
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			String svn = ai.metaData.getString("svn");
			sb.append(svn);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		sb.append("----------------------------------------------------------------------\n");
	}
	
	/**
	 * Returns the "svn" manifest metadata string, or null when the package is not found.
	 */
	String getSvn(String packageName, Context context) 
	{
		String svn = null;
		
		try 
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			svn = ai.metaData.getString("svn");
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return svn;
	}
}
