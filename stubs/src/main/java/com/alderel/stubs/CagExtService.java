/*
 * Stand-in for the online certificate-extension service at `cagURL` (alderel.properties) that
 * javasafeengine.getCertExtInfo asks (getCertInfoOnLine) when a certificate whose extension
 * 1.2.156.112570.11.206 is "1" lacks the asked extension. It takes POST form field
 * smsg = {"gextval": <value of the certificate's extension 1.2.156.112570.11.205>, "extoid": <asked OID>}
 * and answers a JSON array: [{"extval": <value>}] when the data file holds one, else [].
 * Data file: a JSON object {"<gextval>": {"<extoid>": "<extval>", ...}, ...}.
 * Start: CagExtService <data.json> [port, default 8090]
 */
package com.alderel.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

public class CagExtService {
	public static final int DEFAULT_PORT = 8090;

	private final HttpServer server;

	public CagExtService(int port, File dataFile) throws IOException {
		final JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			JSONArray answer = new JSONArray();
			for (String field : form.split("&")) {
				if (!field.startsWith("smsg="))
					continue;
				JSONObject smsg = new JSONObject(URLDecoder.decode(field.substring(5), "UTF-8"));
				JSONObject values = data.optJSONObject(smsg.getString("gextval"));
				if (values != null && values.has(smsg.getString("extoid")))
					answer.put(new JSONObject().put("extval", values.getString(smsg.getString("extoid"))));
			}
			byte[] body = answer.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			exchange.close();
		});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		CagExtService service = new CagExtService(port, new File(args[0]));
		service.start();
		System.out.println("extension service on http://127.0.0.1:" + service.getPort() + "/");
	}
}
