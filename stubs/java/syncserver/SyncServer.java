/*
 * STAND-IN for the sync server behind admin/noti/ws.jsp, which is not part of this code. It logs
 * users in with the one user and password it is given, issues random tokens, and keeps or drops
 * the devices subscribed for push notifications, answering the JSON that GRegisterToSyncServer
 * reads. Start: java -cp target/classes syncserver.SyncServer PORT USER PASSWORD
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer implements HttpHandler
{
	public final HttpServer server;
	// Subscribed device id -> "K DT" (sender id and device type)
	public final Map<String, String> devices = new ConcurrentHashMap<>();
	final Set<String> tokens = ConcurrentHashMap.newKeySet();
	final String user;
	final String password;
	final SecureRandom random = new SecureRandom();
	
	public SyncServer(int port, String user, String password) throws IOException
	{
		this.user 		= user;
		this.password 	= password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}
	
	public static void main(String[] args) throws IOException
	{
		SyncServer s = new SyncServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("sync server on http://127.0.0.1:" + s.server.getAddress().getPort() + "/admin/noti/ws.jsp");
	}
	
	public void handle(HttpExchange ex) throws IOException
	{
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String answer;
		String action = p.getOrDefault("A", "");
		String device = p.getOrDefault("D", "");
		if (!ex.getRequestURI().getPath().endsWith("admin/noti/ws.jsp"))
		{
			answer = error("no such service");
		}else if (action.equals("L"))
		{
			if (user.equals(p.get("U")) && password.equals(p.get("P")))
			{
				String token = new BigInteger(128, random).toString(16);
				tokens.add(token);
				answer = "{\"status\":1,\"success\":\"" + token + "\"}";
			}else
			{
				answer = error("wrong user or password");
			}
		}else if (!action.equals("S") && !action.equals("U"))
		{
			answer = error("unknown action");
		}else if (!tokens.contains(p.getOrDefault("T", "")))
		{
			answer = error("not logged in");
		}else if (device.isEmpty())
		{
			answer = error("no device");
		}else if (action.equals("S"))
		{
			devices.put(device, p.get("K") + " " + p.get("DT"));
			answer = "{\"status\":1,\"success\":\"subscribed\"}";
		}else
		{
			devices.remove(device);
			answer = "{\"status\":1,\"success\":\"unsubscribed\"}";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(out);
		}
	}
	
	static String error(String message)
	{
		return "{\"status\":0,\"error\":\"" + message + "\"}";
	}
}
