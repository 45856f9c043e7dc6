// Stand-in for the crash-log server (logs.example:8888/collapse/servlet/DataServlet), which can't
// be had. It listens on this machine only, accepts the POSTs to the servlet path and keeps their
// bodies. Runs point logs.example at 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
// Stand-alone: java logserver.LogServer [port] prints each received report.
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class LogServer {

	public static final String PATH = "/collapse/servlet/DataServlet";

	private final HttpServer mServer;
	private final List<String> mReceived = new ArrayList<String>();

	public LogServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(PATH, this::handle);
		mServer.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = HttpURLConnection.HTTP_BAD_METHOD;
		if ("POST".equals(ex.getRequestMethod())) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			String body = buf.toString("UTF-8");
			synchronized (mReceived) {
				mReceived.add(body);
			}
			System.out.println("log received (" + body.length() + " chars):\n" + body);
			code = HttpURLConnection.HTTP_OK;
		}
		byte[] answer = (code == HttpURLConnection.HTTP_OK ? "OK" : "POST only").getBytes("UTF-8");
		ex.sendResponseHeaders(code, answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	/** The bodies received so far, in order. */
	public List<String> received() {
		synchronized (mReceived) {
			return new ArrayList<String>(mReceived);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
		System.out.println("log server on 127.0.0.1:" + (args.length > 0 ? args[0] : "8888") + PATH);
	}
}
