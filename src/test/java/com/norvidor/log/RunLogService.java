package com.norvidor.log;

import android.content.Intent;

import com.norvidor.log.Service.LogService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: Robolectric plays the Android host and runs LogService on the logs of a folder.
 * mvn -q test -Dtest=RunLogService -Dlogs=DIR [-DisUpload=true] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class RunLogService {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		File logs = new File(LogService.PATH_LOGCAT);
		logs.mkdirs();
		// As the app's log writer would leave them on the device, modification times included.
		for (File f : new File(System.getProperty("logs")).listFiles())
			Files.copy(f.toPath(), new File(logs, f.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		ServiceController<LogService> service = Robolectric.buildService(LogService.class,
				new Intent().putExtra("isUpload", Boolean.getBoolean("isUpload"))).create().startCommand(0, 1);
		Thread.sleep(1000L * Integer.getInteger("seconds", 10));
		service.destroy();
		System.out.println("left in the log folder: " + Arrays.toString(logs.list()));
		System.out.println("logData: " + LogService.LogTimeSP.getAll());
	}
}
