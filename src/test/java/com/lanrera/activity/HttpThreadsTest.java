package com.lanrera.activity;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpThreadsTest
{
	HttpServer server;
	String base;
	/**
	 * Written on the server's thread and read by the test after join, hence volatile.
	 */
	volatile HttpExchange seen;
	volatile String seenBody;
	GoDBVMActivity activity;
	
	@Before
	public void setUp() throws Exception
	{
		activity = GViewTest.startApp(0, 0);
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			seen = ex;
			// ISO-8859-1 maps each byte to one char, so any body bytes survive the conversion.
			seenBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] out = ("answer to " + ex.getRequestMethod() + "\nline 2").getBytes(StandardCharsets.UTF_8);
			if (ex.getRequestURI().getPath().equals("/euro"))
			{
				// 3000 characters of 3 UTF-8 bytes each give a 9000-byte body.
				out = "\u20ac".repeat(3000).getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Drops what startApp logged, so notifications() sees only what the tested thread posts.
		ShadowLog.clear();
	}
	
	@After
	public void tearDown()
	{
		server.stop(0);
	}
	
	/** The notifications posted since the last call, as "code value". */
	static List<String> notifications()
	{
		List<String> list = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoDB"))
		{
			String[] f = item.msg.split(" ", 5);
			list.add(f[1] + " " + f[4]);
		}
		ShadowLog.clear();
		return list;
	}
	
	static void run(Thread t) throws InterruptedException
	{
		t.start();
		// The timeout makes a hung thread fail the asserts instead of blocking the run.
		t.join(20000);
	}
	
	@Test
	public void downloadsToMemoryAndToFile() throws Exception
	{
		// The header block is split at CRLF and each header only at its first colon, so X-One
		// keeps the value "a:80".
		NativeDownThread get = new NativeDownThread(activity, base + "/data", null, "q=1&r=2", NativeDownThread.GET, "X-One: a:80\r\nX-Two: b");
		run(get);
		assertEquals("GET", seen.getRequestMethod());
		assertEquals("q=1&r=2", seen.getRequestURI().getQuery());
		assertEquals("a:80", seen.getRequestHeaders().getFirst("X-One"));
		assertEquals("b", seen.getRequestHeaders().getFirst("X-Two"));
		assertEquals("answer to GET\nline 2", get.getOutput());
		List<String> n = notifications();
		assertEquals(4, n.size());
		assertTrue(n.get(0).startsWith("42 "));
		assertTrue(n.get(1).startsWith("43 "));
		assertTrue(n.get(2).startsWith("44 "));
		// Of the four notifications only the last, code 41, carries the body, newline included.
		assertEquals("41 answer to GET\nline 2", n.get(3));
		
		// With a file name the body is saved under the app's files folder and the 41
		// notification's value is empty.
		run(new NativeDownThread(activity, base + "/data", "page.txt", "x=1", NativeDownThread.POST, null));
		assertEquals("POST", seen.getRequestMethod());
		assertEquals("x=1", seenBody);
		File saved = new File(activity.getFilesDir(), "page.txt");
		assertEquals("answer to POST\nline 2", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertEquals("41 ", notifications().get(3));
		
		// The parameter string "NULL" sends an empty POST body.
		run(new NativeDownThread(activity, base + "/data", null, "NULL", NativeDownThread.POST, null));
		assertEquals("POST", seen.getRequestMethod());
		assertEquals("", seenBody);
		
		// A body of several 5 KB chunks, with 3-byte characters split across them
		NativeDownThread euro = new NativeDownThread(activity, base + "/euro", null, null, NativeDownThread.GET, null);
		run(euro);
		assertEquals("\u20ac".repeat(3000), euro.getOutput());
	}
	
	@Test
	public void downloadFailureReportsTheStatus() throws Exception
	{
		run(new NativeDownThread(activity, base + "/missing", null, null, NativeDownThread.GET, null));
		List<String> n = notifications();
		// The last notification, code 40, names the 404 status; it also serves as the failure
		// message.
		assertTrue(n.get(n.size() - 1), n.get(n.size() - 1).startsWith("40 HTTP STATUS CODE 404"));
	}
	
	@Test
	public void uploadsTextPartsFileAndBuffer() throws Exception
	{
		Files.write(new File(activity.getFilesDir(), "local.bin").toPath(), "FILE-CONTENT".getBytes(StandardCharsets.UTF_8));
		// "b" without "=" becomes a part with an empty value; the local file and the buffer are
		// both sent as part F named f.bin.
		run(new NativeUploadThread(activity, base + "/up", "a=1&b", "local.bin", "f.bin", "BUFFER-CONTENT".getBytes(StandardCharsets.UTF_8), null));
		assertEquals("POST", seen.getRequestMethod());
		assertTrue(seenBody, seenBody.contains("name=\"a\"\r\n\r\n1\r\n"));
		assertTrue(seenBody, seenBody.contains("name=\"b\"\r\n\r\n\r\n"));
		assertTrue(seenBody, seenBody.matches("(?s).*name=\"F\"; filename=\"f.bin\".*FILE-CONTENT.*name=\"F\"; filename=\"f.bin\".*BUFFER-CONTENT.*"));
		// The upload reports 92 first and then 91 with the answer, whose newline is gone.
		assertEquals(List.of("92 ", "91 answer to POSTline 2"), notifications());
		
		int closedPort;
		// The socket is closed at once, so nothing listens on this port and the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
		run(new NativeUploadThread(activity, "http://127.0.0.1:" + closedPort + "/up", "a=1", "none.bin", "f.bin", new byte[] {1}, null));
		List<String> n = notifications();
		assertEquals("92 ", n.get(0));
		// A refused connection still reports 92 first and then error 90 naming the refusal, even
		// though none.bin does not exist.
		assertTrue(n.get(1), n.get(1).startsWith("90 ") && n.get(1).contains("refused"));
	}
}
