// Replacement for the app's outside servers (REST backend, Cognito, S3, Google Photos feed), all on one
// address, so the app can run against this machine: the real ones can't be reached from here.
package com.dravonix.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.shaded.org.eclipse.jetty.server.Request;
import org.gaul.shaded.org.eclipse.jetty.server.Server;
import org.gaul.shaded.org.eclipse.jetty.server.handler.HandlerWrapper;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * java -jar backend.jar [port] [dataDir] [photosDir]: port 0 takes a free one; with a dataDir the
 * accounts, books and S3 objects are kept there, else in memory; photosDir holds the photo albums
 * (one folder each). Prints "READY <port>" once everything answers on http://127.0.0.1:port.
 */
public class Backend {
	/** The bucket the app uses (com.dravonix.util.Constants.S3_BUCKET). */
	static final String BUCKET = "app-bucket";

	static BlobStore blobStore;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = args.length > 1 && !args[1].isEmpty() ? new File(args[1]) : null;
		File photosDir = new File(args.length > 2 ? args[2] : "photos");
		Rest rest = new Rest(dataDir);

		ContextBuilder builder;
		if (dataDir != null) {
			new File(dataDir, "s3").mkdirs();
			Properties properties = new Properties();
			properties.setProperty("jclouds.filesystem.basedir", new File(dataDir, "s3").getAbsolutePath());
			builder = ContextBuilder.newBuilder("filesystem").overrides(properties);
		} else {
			builder = ContextBuilder.newBuilder("transient");
		}
		blobStore = builder.credentials("identity", "credential").build(BlobStoreContext.class).getBlobStore();
		blobStore.createContainerInLocation(null, BUCKET);
		S3Proxy s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:" + port))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, rest.state.accessKey, rest.state.secretKey)
				.ignoreUnknownHeaders(true).build();
		// S3Proxy's own Jetty is the one address: its S3 handler gets whatever the other parts don't take
		Field field = S3Proxy.class.getDeclaredField("server");
		field.setAccessible(true);
		Server server = (Server) field.get(s3Proxy);
		Feed feed = new Feed(photosDir);
		HandlerWrapper front = new HandlerWrapper() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				String path = base.getHttpURI().getDecodedPath();
				String amzTarget = request.getHeader("X-Amz-Target");
				if (amzTarget != null) {
					cognito(request, response, amzTarget, rest);
				} else if (path.startsWith("/webservice/user/") || path.startsWith("/webservice/book/")) {
					rest.handle(request, response, path);
				} else if (path.startsWith("/data/")) {
					feed.handle(request, response, path);
				} else if (path.startsWith("/files/")) {
					file(response, path.substring(7));
				} else if (path.matches("/play/\\d{1,18}")) {
					String page = rest.page(Long.parseLong(path.substring(6)), "http://" + request.getHeader("Host"));
					if (page == null) {
						Feed.text(response, 404, "Not found");
					} else {
						send(response, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
					}
				} else {
					super.handle(target, base, request, response);
					return;
				}
				base.setHandled(true);
			}
		};
		front.setHandler(server.getHandler());
		server.setHandler(front);
		s3Proxy.start();
		while (!"STARTED".equals(s3Proxy.getState())) {
			Thread.sleep(10);
		}
		System.out.println("READY " + s3Proxy.getPort());
		System.out.flush();
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void send(HttpServletResponse response, int code, String type, byte[] body) throws IOException {
		response.setStatus(code);
		response.setContentType(type);
		response.setContentLength(body.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(body);
		}
	}

	/** The two Cognito calls the credentials provider makes: an identity, then keys S3Proxy accepts. */
	static void cognito(HttpServletRequest http, HttpServletResponse exchange, String target, Rest rest) throws IOException {
		JsonObject request = JsonParser.parseString(new String(read(http.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject answer = new JsonObject();
		answer.addProperty("IdentityId", request.has("IdentityId") ? request.get("IdentityId").getAsString() : "us-east-1:" + UUID.randomUUID());
		if (target.endsWith("GetCredentialsForIdentity")) {
			JsonObject credentials = new JsonObject();
			credentials.addProperty("AccessKeyId", rest.state.accessKey);
			credentials.addProperty("SecretKey", rest.state.secretKey);
			credentials.addProperty("SessionToken", UUID.randomUUID().toString());
			credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
			answer.add("Credentials", credentials);
		} else if (!target.endsWith("GetId")) {
			send(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "application/x-amz-json-1.1", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The links the REST answers give for covers, medias and profile photos: the S3 object itself. */
	static void file(HttpServletResponse exchange, String key) throws IOException {
		Blob blob = blobStore.getBlob(BUCKET, key);
		if (blob == null) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = blob.getMetadata().getContentMetadata().getContentType();
		try (InputStream in = blob.getPayload().openStream()) {
			send(exchange, 200, type == null ? "application/octet-stream" : type, read(in));
		}
	}
}
