// Stand-in for the missing calculation engine: the HTTP service. It listens on host:port of this machine and stops
// on the stop request (see AbstractServer); an HTTP request is answered 501, the stand-in runs no scripts over HTTP.
package com.quatafen.server.http;

import com.quatafen.server.AbstractServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HttpServer extends AbstractServer {
	public HttpServer(String host, int port) {
		super(host, port);
	}

	protected String getServiceName() {
		return "HTTP service";
	}

	protected void answer(String line, OutputStream os) throws IOException {
		byte[] body = "Running scripts over HTTP is not supported by the stand-in engine.\n"
				.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.0 501 Not Implemented\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n";
		os.write(head.getBytes(StandardCharsets.UTF_8));
		os.write(body);
	}
}
