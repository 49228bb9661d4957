// Stand-in for the maker's log server, which can't be had here: it takes LogService's uploads on
// this machine. JDK only. Run: java stubs/LogServer.java [port] [folder]   (defaults 8080, received)
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LogServer {
	static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path folder = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "received"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String answer = "";
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if ("POST".equals(exchange.getRequestMethod()))
				answer = "{\"success\":" + (receive(exchange.getRequestHeaders().getFirst("Content-Type"),
						exchange.getRequestBody().readAllBytes(), folder) ? 1 : 0) + "}";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("log server on port " + port + ", storing uploads in " + folder.toAbsolutePath());
	}

	/** Stores each upload_file[] part; true when action is upload_file and every file is a zip archive with entries. */
	static boolean receive(String type, byte[] body, Path folder) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		boolean success = false, readable = true;
		List<String> needEmail = new ArrayList<>(), logTypes = new ArrayList<>(), stored = new ArrayList<>();
		for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int start = part.indexOf("\r\n\r\n");
			Matcher m = NAME.matcher(part);
			if (start < 0 || !m.find())
				continue;
			String value = part.substring(start + 4, part.length() - 2);
			if (m.group(3) != null) {
				String name = Paths.get(m.group(3)).getFileName().toString();
				byte[] content = value.getBytes(StandardCharsets.ISO_8859_1);
				Files.write(folder.resolve(name), content);
				List<String> entries = entries(content);
				readable &= !entries.isEmpty();
				stored.add(name + " " + entries);
			} else if (m.group(1).equals("action")) {
				success = value.equals("upload_file");
			} else if (m.group(1).equals("needEmail")) {
				needEmail.add(value);
			} else if (m.group(1).equals("logType[]")) {
				logTypes.add(value);
			}
		}
		System.out.println("  needEmail=" + needEmail + " logType[]=" + logTypes + " success=" + (success && readable));
		for (String file : stored)
			System.out.println("  stored " + file);
		return success && readable;
	}

	static List<String> entries(byte[] zip) {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				names.add(e.getName());
		} catch (IOException e) {
			names.clear();
		}
		return names;
	}
}
