/*
 * Appends log lines to a fixed file in a log folder under external storage, guarded by the shared
 * SaveLogMark switch. Write rebuilds the path on every call, creates the folder when missing,
 * writes the text plus the platform line separator, and swallows any failure after printing its
 * stack trace.
 */
package com.welsatix.lib;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class LogToFile 
{
	public static boolean SaveLogMark = true;
	private static final long MAX_SIZE = 1024 * 1024;

	//获取SDCard的目录路径功能
	public static String getSDPath()
	{
		File sdDir = null;
		try
		{
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); //判断sd卡是否存在
			if (sdCardExist)
			{
				sdDir = Environment.getExternalStorageDirectory();//获取跟目录   
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// When storage is not mounted or the lookup throws, the literal text "null" is returned,
		// so Write then targets a relative "null/log" path.
		return sdDir == null ? "null" : sdDir.toString();
	}

	//在SDCard上创建文件
	public static void Write(String msg)
	{
		if (SaveLogMark == false)
			return;

		try
		{
			File file = new File(getSDPath() + "/log");
			if (!file.exists())
			{
				file.mkdirs();
			}

			// Append mode keeps earlier entries across calls.
			FileOutputStream fileOutputStream = new FileOutputStream(file.getPath() + "/lastknight_logfile.log", true);//append
			try
			{
				fileOutputStream.write(msg.getBytes());
				fileOutputStream.write(System.getProperty("line.separator").getBytes());
				fileOutputStream.flush();
			}
			finally
			{
				// Closing in finally releases the file even when a write throws; the outer catch
				// then reports it.
				fileOutputStream.close();
			}

			System.out.println("write success：");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
