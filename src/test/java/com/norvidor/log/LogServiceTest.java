/*
 * Runs LogService under Robolectric against a MockWebServer, after setUp points its static log and
 * copy folders into a temporary folder and both upload URLs at the mock server. Each test writes
 * log files with chosen ages, starts the service with an isUpload extra, then reads what the
 * service sent: usually a first request that only probes, then a multipart POST that form()
 * decodes. The mock server answers queued responses in order, so tests enqueue one per request
 * they expect. Because the service works off the test thread, effects on disk and in the logData
 * preferences are polled with await().
 */
package com.norvidor.log;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.norvidor.log.Common.BLCommon;
import com.norvidor.log.Service.LogService;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The Robolectric runner supplies the application, its SharedPreferences and the
 * ConnectivityManager shadow that the tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {
	/**
	 * One hour in milliseconds, the unit of file ages below.
	 */
	static final long HOUR = 3600000;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	MockWebServer server = new MockWebServer();
	ServiceController<LogService> service;
	File logs;

	@Before
	public void setUp() throws Exception {
		// Local time is now about 02:00, so a log of 3 h ago is of yesterday.
		long offset = (26 - System.currentTimeMillis() / HOUR % 24) % 24;
		// offset = (26 - UTC hour) % 24, shifted into -11..+12; e.g. UTC hour 10 gives 16, so
		// GMT-8 and a local hour of 2, while UTC hour 1 gives GMT+1. Minutes are untouched, so
		// local time lies between 02:00 and 03:00.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 12 ? offset - 24 : "+" + offset)));
		// Five minutes, so during a test only the scan at start runs unless the test shortens it.
		LogService.UPDATE_INTERVAL = 300000;
		logs = new File(tmp.getRoot(), "BLLog/cache");
		logs.mkdirs();
		LogService.PATH_LOGCAT = logs.getPath();
		LogService.PATH_COPY = new File(tmp.getRoot(), "BLLog/LogcatCopy").getPath();
		server.start();
		// Both URLs point at the mock server, so the upload lands there whichever URL the probe
		// picks.
		BLCommon.UPDATA_OUT_NET = BLCommon.UPDATA_NET = server.url("/upload").toString();
		// Cleared so times recorded by an earlier test do not make the service skip files.
		RuntimeEnvironment.getApplication().getSharedPreferences("logData", Context.MODE_PRIVATE).edit().clear().commit();
	}

	@After
	public void tearDown() throws Exception {
		// Null when the test has already destroyed the service itself.
		if (service != null)
			service.destroy();
		server.shutdown();
	}

	void start(boolean isUpload) {
		// create() then startCommand(flags 0, startId 1) runs onCreate and onStartCommand with the
		// isUpload extra.
		service = Robolectric.buildService(LogService.class, new Intent().putExtra("isUpload", isUpload)).create().startCommand(0, 1);
	}

	/**
	 * The content "log of <name>" is what form() later finds inside the uploaded archive; the age
	 * back-dates the modification time.
	 */
	File log(String name, long age) throws Exception {
		File f = new File(logs, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(("log of " + name).getBytes());
		out.close();
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	/** The request's form as name=value, a file part as name=filename:entry=content,..., sorted. */
	static List<String> form(RecordedRequest request) throws Exception {
		String type = request.getHeader("Content-Type");
		// ISO-8859-1 maps each byte to one char and back, so zip bytes survive the split and the
		// getBytes below unchanged.
		String body = new String(request.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
		List<String> fields = new ArrayList<String>();
		// The boundary is the text after "boundary=" (9 chars); the pieces before the first
		// boundary and after the last have no blank line and are skipped.
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int start = part.indexOf("\r\n\r\n");
			if (start < 0)
				continue;
			Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
			m.find();
			// The value begins after the blank line ending the part headers and drops the CRLF
			// before the next boundary.
			String value = part.substring(start + 4, part.length() - 2);
			// Group 3 is the filename, so a file part turns into filename:entry=content,... by
			// unzipping it.
			if (m.group(3) != null)
				value = m.group(3) + ":" + String.join(",", BLUtilsTest.entries(new ByteArrayInputStream(value.getBytes(StandardCharsets.ISO_8859_1))));
			fields.add(m.group(1) + "=" + value);
		}
		// Sorted so field order does not matter; repeated names such as logType[] appear once per
		// file.
		Collections.sort(fields);
		return fields;
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Checks the condition first, then fails with "timed out" once 5 s have passed, sleeping
		// 20 ms between tries.
		for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	long recorded(File f) {
		// The service stores per file name the modification time it recorded; 0 means none.
		return RuntimeEnvironment.getApplication().getSharedPreferences("logData", Context.MODE_PRIVATE).getLong(f.getName(), 0);
	}

	static String closedUrl() throws Exception {
		// Binding port 0 and closing it yields a port with nothing listening, so a connection
		// there fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		return "http://localhost:" + closed.getLocalPort() + "/upload";
	}

	RecordedRequest post() throws Exception {
		RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
		// If the first request is the non-POST probe, the upload is the next one.
		return "POST".equals(r.getMethod()) ? r : server.takeRequest(5, TimeUnit.SECONDS);
	}

	@Test
	public void probeAnsweredSendsToOuterServer() throws Exception {
		// A 404 still answers the probe; the test expects that to send the upload to the outer
		// URL.
		server.enqueue(new MockResponse().setResponseCode(404));
		server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		// Nothing listens on port 1, so the POST can reach the mock server only through the outer
		// URL.
		BLCommon.UPDATA_NET = "http://localhost:1/upload";
		log("a_crash.log", 0);
		start(false);
		assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
		assertEquals("/upload", post().getPath());
	}

	@Test
	public void probeUnansweredSendsToInnerServer() throws Exception {
		BLCommon.UPDATA_OUT_NET = closedUrl();
		server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		log("a_crash.log", 0);
		start(false);
		// With the outer URL refused, the first request the mock server sees is already the POST
		// to the inner URL.
		RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("POST /upload HTTP/1.1", r.getRequestLine());
	}

	@Test
	public void crashLogIsSentOnceAndOlderOneOnlyRecorded() throws Exception {
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		// Only the fresh crash log is sent, with needEmail=1 and logType 1; the half-hour-old one
		// is only recorded, and both stay on disk.
		final File crash = log("a_crash.log", 0), older = log("b_crash.log", HOUR / 2);
		start(false);
		assertEquals(Arrays.asList("action=upload_file", "logType[]=1", "needEmail=1", "systemType[]=2",
				"upload_file[]=a_crash.log.rar:a_crash.log=log of a_crash.log"), form(post()));
		await(() -> recorded(crash) == crash.lastModified() && new File(LogService.PATH_COPY).list().length == 0);
		assertEquals(older.lastModified(), recorded(older));
		assertTrue(crash.exists() && older.exists());
	}

	@Test
	public void infoLogsOfEarlierDaysAreSentAndDeleted() throws Exception {
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		// At about 02:00 local time, logs of 3 h ago are of yesterday; both go in one POST with
		// logType 2 and are then deleted, while today's log stays.
		final File a = log("a.log", 3 * HOUR), b = log("b.log", 3 * HOUR), today = log("c.log", 0);
		start(false);
		assertEquals(Arrays.asList("action=upload_file", "logType[]=2", "logType[]=2", "needEmail=0", "systemType[]=2", "systemType[]=2",
				"upload_file[]=a.log.rar:a.log=log of a.log", "upload_file[]=b.log.rar:b.log=log of b.log"), form(post()));
		await(() -> !a.exists() && !b.exists() && new File(LogService.PATH_COPY).list().length == 0);
		assertTrue(today.exists());
	}

	@Test
	public void uploadModeSendsChangedLogsAndKeepsThem() throws Exception {
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		final File today = log("a.log", 0);
		// With isUpload true, today's log is sent and recorded but not deleted.
		start(true);
		assertEquals(Arrays.asList("action=upload_file", "logType[]=2", "needEmail=0", "systemType[]=2",
				"upload_file[]=a.log.rar:a.log=log of a.log"), form(post()));
		await(() -> recorded(today) == today.lastModified());
		assertTrue(today.exists());
	}

	@Test
	public void scanDeletesStaleLogs() throws Exception {
		// Only the probe is answered; the test expects the 4 h info log and the 3 h crash log
		// deleted and the fresh log kept.
		server.enqueue(new MockResponse());
		final File stale = log("a.log", 4 * HOUR), crash = log("b_crash.log", 3 * HOUR), fresh = log("c.log", 0);
		start(false);
		await(() -> !stale.exists() && !crash.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void failedSendIsRetriedByLaterScan() throws Exception {
		// One second, so a second scan comes within the await.
		LogService.UPDATE_INTERVAL = 1000;
		server.enqueue(new MockResponse());
		// A reply with success 0 counts as failed: archives are removed and nothing is recorded,
		// so the next scan sends again; after success 1 no further request comes.
		server.enqueue(new MockResponse().setBody("{\"success\":0}"));
		server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		final File crash = log("a_crash.log", 0);
		start(false);
		post();
		await(() -> new File(LogService.PATH_COPY).list().length == 0);
		assertEquals(0, recorded(crash));
		post();
		await(() -> recorded(crash) == crash.lastModified());
		assertNull(server.takeRequest(2500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void unansweredSendKeepsLogsAndRemovesArchives() throws Exception {
		// With both URLs refused nothing is answered; the test waits for the service's "e = "
		// message under tag LogService.
		BLCommon.UPDATA_OUT_NET = BLCommon.UPDATA_NET = closedUrl();
		File today = log("a.log", 0);
		start(true);
		await(() -> ShadowLog.getLogsForTag("LogService").stream().anyMatch(l -> l.msg.startsWith("e = "))
				&& new File(LogService.PATH_COPY).list().length == 0);
		assertTrue(today.exists());
		assertEquals(0, recorded(today));
	}

	@Test
	public void infoLogsAreCappedAtUpDataMaxTimeADay() throws Exception {
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		for (String name : new String[] { "a.log", "b.log", "c.log", "d.log" })
			log(name, 3 * HOUR);
		start(false);
		// Four old info logs, three sent; the one left in the folder is the unsent one.
		assertEquals(3, form(post()).stream().filter(f -> f.startsWith("upload_file[]")).count());
		await(() -> logs.list().length == 1);
	}

	@Test
	public void capScalesWithTheFolderButNotWithTheTicks() throws Exception {
		// Scans every second; 20 old logs give 9 sent and 11 kept, and later scans send nothing
		// more that day.
		LogService.UPDATE_INTERVAL = 1000;
		server.enqueue(new MockResponse());
		for (int i = 0; i < 3; i++)
			server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		for (int i = 10; i < 30; i++)
			log(i + ".log", 3 * HOUR);
		start(false);
		assertEquals(9, form(post()).stream().filter(f -> f.startsWith("upload_file[]")).count());
		assertNull(server.takeRequest(2500, TimeUnit.MILLISECONDS));
		assertEquals(11, logs.list().length);
	}

	@Test
	public void noNetworkNoScan() throws Exception {
		server.enqueue(new MockResponse());
		// No active network; the test waits up to 5 s for a first request without asserting it,
		// then expects no other within a second and the stale log kept.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		File stale = log("a.log", 5 * HOUR);
		log("b_crash.log", 0);
		start(false);
		server.takeRequest(5, TimeUnit.SECONDS);
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));
		assertTrue(stale.exists());
	}

	@Test
	public void destroyStopsTheScans() throws Exception {
		// Scans every 200 ms; once destroyed, a recreated stale log must survive a second, and
		// service is nulled so tearDown does not destroy it again.
		LogService.UPDATE_INTERVAL = 200;
		server.enqueue(new MockResponse());
		final File stale = log("a.log", 5 * HOUR);
		start(false);
		await(() -> !stale.exists());
		service.destroy();
		service = null;
		log("a.log", 5 * HOUR);
		Thread.sleep(1000);
		assertTrue(stale.exists());
	}

	@Test
	public void startBeforeAnyLogFolderStillUploads() throws Exception {
		LogService.UPDATE_INTERVAL = 300;
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse().setBody("{\"success\":1}"));
		// The folders under sd/ do not exist at start; they are made only after the first request,
		// and a later scan, 300 ms apart, uploads the new crash log.
		logs = new File(tmp.getRoot(), "sd/BLLog/cache");
		LogService.PATH_LOGCAT = logs.getPath();
		LogService.PATH_COPY = new File(tmp.getRoot(), "sd/BLLog/LogcatCopy").getPath();
		start(false);
		server.takeRequest(5, TimeUnit.SECONDS);
		logs.mkdirs();
		log("a_crash.log", 0);
		// Sorted fields are action, logType[], needEmail, systemType[], upload_file[], so index 4
		// is the file part.
		assertEquals("upload_file[]=a_crash.log.rar:a_crash.log=log of a_crash.log", form(post()).get(4));
	}
}
