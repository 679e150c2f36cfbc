// Replacement for the app's REST backend (…/webservice/user/* and …/webservice/book/*), which can't be
// reached from here: accounts, followers, StoryTV pairing and books, kept in memory or in dataDir/state.json.
package com.dravonix.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jclouds.blobstore.domain.Blob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Status literals shared with com.dravonix.restclient.response.StatusResponse: OK, UPTODATE,
 * INVALID_ACCESS_TOKEN, RECEIPT_INVALID, ERROR. Dates: "yyyy-MM-dd HH:mm:ss".
 */
class Rest {
	static class U {
		long id;
		String email, pass, fb, name, photo, token, imei;
		int push = 1, tv;
		Set<Long> follows = new LinkedHashSet<>();
		Map<Long, String> top = new LinkedHashMap<>();
	}

	static class B {
		long id, owner, views;
		String name, pass, photo, date, lastUpdate, gHigh, gLow;
		int status;
		boolean coverUp;
		List<JsonObject> medias = new ArrayList<>(), audios = new ArrayList<>(), comments = new ArrayList<>();
		Set<Long> uploaded = new LinkedHashSet<>(), likers = new LinkedHashSet<>(), viewers = new LinkedHashSet<>();
	}

	static class State {
		long nextId = 1;
		String accessKey = "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18).toUpperCase();
		String secretKey = UUID.randomUUID().toString() + UUID.randomUUID();
		Map<Long, U> users = new LinkedHashMap<>();
		Map<Long, B> books = new LinkedHashMap<>();
	}

	final Gson gson = new Gson();
	final File stateFile;
	State state = new State();
	String base;

	Rest(File dataDir) throws IOException {
		stateFile = dataDir == null ? null : new File(dataDir, "state.json");
		if (stateFile != null && stateFile.exists()) {
			state = gson.fromJson(Files.readString(stateFile.toPath()), State.class);
		}
	}

	void handle(HttpServletRequest request, HttpServletResponse exchange, String path) throws IOException {
		JsonObject r;
		try {
			r = JsonParser.parseString(new String(Backend.read(request.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			reply(exchange, 400, error("ERROR", "Unreadable request"));
			return;
		}
		JsonObject answer;
		synchronized (this) {
			base = "http://" + request.getHeader("Host");
			path = path.substring("/webservice/".length());
			if (path.equals("user/register") && has(r, "androidReceipt") && !"1".equals(s(r, "isStoryTv"))) {
				// no store to check a purchase receipt with, so none is taken as valid
				reply(exchange, 402, error("RECEIPT_INVALID", "The subscription could not be verified"));
				return;
			}
			answer = call(path, r);
			if (stateFile != null) {
				Files.writeString(stateFile.toPath(), gson.toJson(state));
			}
		}
		reply(exchange, answer == null ? 404 : 200, answer == null ? error("ERROR", "Unknown call") : answer);
	}

	void reply(HttpServletResponse exchange, int code, JsonObject answer) throws IOException {
		Backend.send(exchange, code, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	JsonObject call(String path, JsonObject r) {
		switch (path) {
			case "user/register":
				return register(r);
			case "user/appstorytvstatus": {
				U u = state.users.get(l(r, "userId"));
				JsonObject answer = ok();
				answer.addProperty("storyTvStatus", u != null && s(r, "imei") != null && s(r, "imei").equals(u.imei) ? u.tv : 0);
				answer.addProperty("imei", s(r, "imei"));
				return answer;
			}
			case "book/checkpassword": {
				B b = state.books.get(l(r, "bookId"));
				return b != null && String.valueOf(b.pass).equals(s(r, "pass")) ? ok() : error("ERROR", "Wrong password");
			}
			case "book/uploadprogress":
				return uploadProgress(state.books.get(l(r, "bookId")));
		}
		U me = state.users.get(l(r, "userId"));
		if (me == null || me.token == null || !me.token.equals(s(r, "token"))) {
			JsonObject answer = error("INVALID_ACCESS_TOKEN", "Your session is no longer valid, please log in again");
			answer.add("users", new JsonArray());
			return answer;
		}
		if (path.startsWith("user/")) {
			return user(path.substring(5), r, me);
		}
		if (path.equals("book/list")) {
			return listBooks(r, me);
		}
		if (path.equals("book/add")) {
			B b = new B();
			b.id = state.nextId++;
			b.owner = me.id;
			state.books.put(b.id, b);
			return saveBook(b, r, me);
		}
		B b = state.books.get(l(r, "bookId"));
		if (b == null || !visible(b, me)) {
			return error("ERROR", "Book not found");
		}
		String now = now();
		boolean mine = b.owner == me.id;
		switch (path) {
			case "book/update":
				return mine ? saveBook(b, r, me) : error("ERROR", "Not your book");
			case "book/detail": {
				if (!mine && b.status == 1 && !String.valueOf(b.pass).equals(s(r, "pass"))) {
					return error("ERROR", "Wrong password");
				}
				JsonObject answer = detail(b, me);
				if (answer.get("timestamp").getAsString().equals(s(r, "timestamp"))) {
					answer = error("UPTODATE", "");
					answer.addProperty("bookId", b.id);
				}
				return answer;
			}
			case "book/view": {
				b.views++;
				b.viewers.add(me.id);
				JsonObject answer = ok();
				answer.addProperty("views", b.views);
				return answer;
			}
			case "book/remove":
				if (!mine) {
					return error("ERROR", "Not your book");
				}
				state.books.remove(b.id);
				return ok();
			case "book/photoupload": {
				b.photo = "Production/" + b.id + "/photo/" + s(r, "photo");
				b.coverUp = true;
				b.lastUpdate = now;
				JsonObject answer = ok();
				answer.addProperty("lastUpdate", now);
				answer.addProperty("photo", b.photo);
				answer.addProperty("photoThumb", b.photo);
				answer.addProperty("photoLink", link(b.photo));
				answer.addProperty("photoThumbLink", link(b.photo));
				return answer;
			}
			case "book/mediaupload":
			case "book/audioupload": {
				long id = l(r, path.equals("book/mediaupload") ? "mediaId" : "audioId");
				for (JsonObject file : path.equals("book/mediaupload") ? b.medias : b.audios) {
					if (l(file, path.equals("book/mediaupload") ? "mediaId" : "audioId") == id) {
						b.uploaded.add(id);
						b.lastUpdate = now;
						JsonObject answer = ok();
						answer.addProperty("lastUpdate", now);
						return answer;
					}
				}
				return error("ERROR", "Unknown file");
			}
			case "book/like":
				b.likers.add(me.id);
				return people(b.likers, b, me);
			case "book/getlikes":
				return people(b.likers, b, me);
			case "book/getviews":
				return people(b.viewers, b, me);
			case "book/addcomment": {
				JsonObject comment = new JsonObject();
				comment.addProperty("authorId", me.id);
				comment.addProperty("authorName", me.name);
				comment.addProperty("comment", s(r, "comment"));
				comment.addProperty("date", now);
				comment.addProperty("mediaId", l(r, "mediaId"));
				U to = state.users.get(l(r, "replyToUserId"));
				comment.addProperty("replyUserName", to == null ? "" : to.name);
				b.comments.add(comment);
				JsonObject answer = ok();
				JsonArray all = comments(b);
				JsonArray comments = new JsonArray();
				comments.add(all.remove(all.size() - 1));
				comments.addAll(all);
				answer.add("comments", comments);
				return answer;
			}
			case "book/getcomments": {
				JsonObject answer = ok();
				answer.add("comments", comments(b));
				return answer;
			}
			case "book/addtopfilm":
			case "book/removetopfilm": {
				if (path.equals("book/addtopfilm")) {
					me.top.put(b.id, now);
				} else {
					me.top.remove(b.id);
				}
				JsonObject answer = ok();
				answer.addProperty("topBookDate", path.equals("book/addtopfilm") ? now : "");
				return answer;
			}
		}
		return null;
	}

	JsonObject register(JsonObject r) {
		String fb = s(r, "facebookToken");
		U u = null;
		for (U each : state.users.values()) {
			// a Facebook token names its user before ':' (the sign-in stand-in's tokens); the rest changes per sign-in
			if (has(r, "facebookToken") ? fb.split(":")[0].equals(String.valueOf(each.fb).split(":")[0]) : each.email != null && each.email.equalsIgnoreCase(s(r, "email"))) {
				u = each;
			}
		}
		if (has(r, "facebookToken") || has(r, "name")) {
			if (u != null && !has(r, "facebookToken")) {
				return error("ERROR", "This e-mail is already registered");
			}
			if (u == null) {
				u = new U();
				u.id = state.nextId++;
				u.fb = fb;
				u.name = has(r, "name") ? s(r, "name") : "Facebook user " + u.id;
				u.email = s(r, "email");
				u.pass = s(r, "code");
				state.users.put(u.id, u);
			}
		} else if (u == null || u.pass == null || !u.pass.equals(s(r, "code"))) {
			return error("ERROR", "Wrong e-mail or password");
		}
		if (u.token == null) {
			u.token = UUID.randomUUID().toString();
		}
		return userInfo(u);
	}

	JsonObject user(String call, JsonObject r, U me) {
		switch (call) {
			case "getprofile":
				return userInfo(me);
			case "updateprofile":
				if (has(r, "name")) {
					me.name = s(r, "name");
				}
				if (has(r, "email")) {
					for (U other : state.users.values()) {
						if (other != me && s(r, "email").equalsIgnoreCase(other.email)) {
							return error("ERROR", "This e-mail is already registered");
						}
					}
					me.email = s(r, "email");
				}
				if (has(r, "code")) {
					me.pass = s(r, "code");
				}
				if (has(r, "photo")) {
					me.photo = "Production/user/" + s(r, "photo");
				}
				me.push = (int) l(r, "pushFromFollowers");
				return userInfo(me);
			case "addfollower":
			case "removefollower": {
				U other = state.users.get(l(r, "followUserId"));
				if (other == null || other == me) {
					return error("ERROR", "Unknown user");
				}
				if (call.equals("addfollower")) {
					me.follows.add(other.id);
				} else {
					me.follows.remove(other.id);
				}
				return ok();
			}
			case "getusers": {
				JsonObject answer = ok();
				JsonArray friends = new JsonArray();
				me.follows.forEach(id -> friends.add(friend(state.users.get(id), me)));
				answer.add("friends", friends);
				List<U> all = new ArrayList<>(state.users.values());
				all.sort((a, b) -> Long.compare(views(b), views(a)));
				JsonArray top = new JsonArray();
				for (U u : all.subList(0, Math.min(10, all.size()))) {
					JsonObject topUser = new JsonObject();
					topUser.addProperty("photo", link(u.photo));
					topUser.addProperty("views", views(u));
					topUser.addProperty("userId", String.valueOf(u.id));
					topUser.addProperty("facebookId", (String) null);
					top.add(topUser);
				}
				answer.add("topUsers", top);
				return answer;
			}
			case "search": {
				JsonObject answer = ok();
				JsonArray users = new JsonArray();
				String search = String.valueOf(s(r, "search")).toLowerCase();
				for (U u : state.users.values()) {
					if (u != me && u.name != null && u.name.toLowerCase().contains(search)) {
						JsonObject found = friend(u, me);
						found.addProperty("data", u.name);
						users.add(found);
					}
				}
				answer.add("users", users);
				return answer;
			}
			case "associateuser":
				for (U other : state.users.values()) {
					if (other != me && other.tv != 0 && other.imei != null && other.imei.equals(s(r, "imei"))) {
						return error("ERROR", "This StoryTV is paired with another account");
					}
				}
				me.imei = s(r, "imei");
				me.tv = me.imei == null ? 0 : 1;
				return userInfo(me);
			case "disassociateuser":
				me.imei = null;
				me.tv = 0;
				return ok();
		}
		return null;
	}

	JsonObject saveBook(B b, JsonObject r, U me) {
		b.name = s(r, "name");
		b.status = (int) l(r, "bookStatus");
		if (r.has("pass") && !r.get("pass").isJsonNull()) {
			b.pass = s(r, "pass");
		}
		b.date = s(r, "date");
		if (has(r, "photo")) {
			b.photo = "Production/" + b.id + "/photo/" + s(r, "photo");
			b.coverUp = false;
			b.gHigh = s(r, "googlePhotosHigh");
			b.gLow = s(r, "googlePhotosLow");
			if (has(r, "googlePhotosHigh")) {
				b.coverUp = fetch(b.gHigh, b.photo);
			}
		}
		b.medias = files(b, r, "medias", "mediaId", "media/", b.medias);
		b.audios = files(b, r, "audios", "audioId", "audio/", b.audios);
		b.lastUpdate = now();
		return detail(b, me);
	}

	/** The book's medias or audios in request order: known ones keep their id and key, new ones get both. */
	List<JsonObject> files(B b, JsonObject r, String list, String idName, String folder, List<JsonObject> old) {
		List<JsonObject> files = new ArrayList<>();
		if (!r.has(list) || !r.get(list).isJsonArray()) {
			return files;
		}
		for (JsonElement element : r.getAsJsonArray(list)) {
			JsonObject file = element.getAsJsonObject().deepCopy();
			JsonObject known = null;
			for (JsonObject each : old) {
				if (l(each, idName) == l(file, idName)) {
					known = each;
				}
			}
			if (known != null) {
				file.add("fileName", known.get("fileName"));
				file.add("mediaThumbLink", known.get("mediaThumbLink"));
			} else {
				long id = state.nextId++;
				String name = String.valueOf(s(file, "fileName"));
				String key = "Production/" + b.id + "/" + folder + name.substring(name.lastIndexOf('/') + 1);
				file.addProperty(idName, id);
				file.addProperty("fileName", key);
				if (folder.equals("media/")) {
					file.addProperty("mediaThumbLink", link(l(file, "type") == 2 ? key.replace("/media/", "/photo/").replaceAll("\\.[^./]*$", ".jpg") : key));
				}
				if (has(file, "googlePhotosHigh") && fetch(l(file, "type") == 2 ? s(file, "googlePhotosLow") : s(file, "googlePhotosHigh"), key)) {
					b.uploaded.add(id);
				}
			}
			files.add(file);
		}
		return files;
	}

	/** Imports a Google Photos media into S3, as the real server does: only from this machine's own feed. */
	boolean fetch(String url, String key) {
		try {
			URL source = new URL(url);
			if (!source.getHost().equals("127.0.0.1") && !source.getHost().equals("localhost")) {
				return false;
			}
			HttpURLConnection connection = (HttpURLConnection) source.openConnection();
			if (connection.getResponseCode() != 200) {
				return false;
			}
			try (InputStream in = connection.getInputStream()) {
				Blob blob = Backend.blobStore.blobBuilder(key).payload(Backend.read(in)).contentType(connection.getContentType()).build();
				Backend.blobStore.putBlob(Backend.BUCKET, blob);
			}
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	JsonObject uploadProgress(B b) {
		if (b == null) {
			return error("ERROR", "Book not found");
		}
		JsonObject answer = ok();
		answer.addProperty("photoStatus", b.coverUp ? "1" : "0");
		JsonArray medias = new JsonArray();
		for (JsonObject media : b.medias) {
			JsonObject status = new JsonObject();
			status.addProperty("mediaId", l(media, "mediaId"));
			status.addProperty("status", b.uploaded.contains(l(media, "mediaId")) ? "1" : "0");
			medias.add(status);
		}
		answer.add("medias", medias);
		answer.addProperty("timestamp", b.lastUpdate);
		answer.addProperty("bookId", String.valueOf(b.id));
		return answer;
	}

	JsonObject listBooks(JsonObject r, U me) {
		U owner = state.users.get(l(r, "ownerUserId"));
		if (owner == null) {
			return error("ERROR", "Unknown user");
		}
		JsonObject answer = ok();
		JsonArray books = new JsonArray();
		JsonArray others = new JsonArray();
		for (B b : state.books.values()) {
			if (b.owner == owner.id && visible(b, me)) {
				books.add(book(b, me, owner));
			} else if (owner == me && me.top.containsKey(b.id) && visible(b, me)) {
				others.add(book(b, me, owner));
			}
		}
		answer.add("books", books);
		answer.add("otherUsersTopBooks", others);
		answer.add("user", person(owner, me));
		String timestamp = hash(answer);
		if (timestamp.equals(s(r, "timestamp"))) {
			return error("UPTODATE", "");
		}
		answer.addProperty("timestamp", timestamp);
		return answer;
	}

	boolean visible(B b, U me) {
		U owner = state.users.get(b.owner);
		return b.owner == me.id || b.status < 2 || b.status == 2 && (owner.follows.contains(me.id) || me.follows.contains(owner.id));
	}

	JsonObject detail(B b, U me) {
		JsonObject answer = ok();
		answer.addProperty("bookId", b.id);
		answer.addProperty("views", b.views);
		answer.addProperty("likes", b.likers.size());
		answer.addProperty("comments", b.comments.size());
		answer.addProperty("bookStatus", b.status);
		answer.addProperty("lastUpdate", b.lastUpdate);
		answer.addProperty("name", b.name);
		answer.addProperty("photo", b.photo);
		answer.addProperty("androidPath", (String) null);
		answer.addProperty("photoThumb", b.photo);
		answer.addProperty("photoLink", link(b.photo));
		answer.addProperty("photoThumbLink", link(b.photo));
		answer.addProperty("date", b.date);
		answer.addProperty("webPlayURL", base + "/play/" + b.id);
		answer.addProperty("topBook", me.top.containsKey(b.id) ? "1" : "0");
		answer.addProperty("topBookDate", me.top.getOrDefault(b.id, ""));
		answer.add("audios", gson.toJsonTree(b.audios));
		answer.add("medias", gson.toJsonTree(b.medias));
		answer.add("friends", new JsonArray());
		answer.addProperty("allFriends", 0);
		answer.addProperty("processingGooglePhotos", processing(b) ? 1 : 0);
		answer.addProperty("googlePhotosHigh", b.gHigh);
		answer.addProperty("googlePhotosLow", b.gLow);
		answer.addProperty("timestamp", hash(answer));
		return answer;
	}

	boolean processing(B b) {
		if (b.gHigh != null && !b.gHigh.isEmpty() && !b.coverUp) {
			return true;
		}
		for (JsonObject media : b.medias) {
			if (has(media, "googlePhotosHigh") && !b.uploaded.contains(l(media, "mediaId"))) {
				return true;
			}
		}
		return false;
	}

	JsonObject book(B b, U me, U listOwner) {
		U owner = state.users.get(b.owner);
		JsonObject book = new JsonObject();
		book.addProperty("bookId", b.id);
		book.addProperty("userId", String.valueOf(b.owner));
		book.addProperty("name", b.name);
		book.addProperty("date", b.date);
		book.addProperty("photo", b.photo);
		book.addProperty("photoLink", link(b.photo));
		book.addProperty("photoThumb", b.photo);
		book.addProperty("photoThumbLink", link(b.photo));
		book.addProperty("lastUpdate", b.lastUpdate);
		book.addProperty("bookStatus", b.status);
		book.addProperty("views", b.views);
		book.addProperty("comments", b.comments.size());
		book.addProperty("likes", b.likers.size());
		book.addProperty("topBook", listOwner.top.containsKey(b.id) ? 1 : 0);
		book.addProperty("facebookFriend", 0);
		book.addProperty("processingGooglePhotos", processing(b) ? 1 : 0);
		book.addProperty("topBookDate", listOwner.top.getOrDefault(b.id, ""));
		book.addProperty("ownerPhoto", link(owner.photo));
		book.addProperty("ownerName", owner.name);
		book.addProperty("webPlayURL", base + "/play/" + b.id);
		book.addProperty("timestamp", detail(b, me).get("timestamp").getAsString());
		return book;
	}

	JsonArray comments(B b) {
		JsonArray comments = new JsonArray();
		for (JsonObject comment : b.comments) {
			JsonObject shown = comment.deepCopy();
			U author = state.users.get(l(comment, "authorId"));
			shown.addProperty("authorPhoto", author == null ? null : link(author.photo));
			comments.add(shown);
		}
		return comments;
	}

	JsonObject people(Set<Long> ids, B b, U me) {
		JsonObject answer = ok();
		JsonArray users = new JsonArray();
		ids.forEach(id -> {
			if (state.users.containsKey(id)) {
				users.add(person(state.users.get(id), me));
			}
		});
		answer.add("users", users);
		answer.addProperty("likes", String.valueOf(b.likers.size()));
		answer.addProperty("views", String.valueOf(b.views));
		return answer;
	}

	JsonObject userInfo(U u) {
		JsonObject answer = ok();
		JsonObject person = person(u, u);
		person.entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
		answer.remove("facebookFriend");
		answer.remove("favorite");
		answer.addProperty("token", u.token);
		answer.addProperty("facebookToken", u.fb);
		answer.addProperty("imei", u.imei);
		answer.addProperty("storyTvStatus", u.tv);
		answer.addProperty("pushFromFollowers", u.push);
		return answer;
	}

	/** A user as another user sees him (the User of lists). */
	JsonObject person(U u, U me) {
		JsonObject person = new JsonObject();
		person.addProperty("userId", u.id);
		person.addProperty("name", u.name);
		person.addProperty("email", u == me ? u.email : null);
		person.addProperty("photo", link(u.photo));
		person.addProperty("views", views(u));
		long followers = state.users.values().stream().filter(other -> other.follows.contains(u.id)).count();
		person.addProperty("followers", followers);
		int comments = 0;
		double size = 0;
		for (B b : state.books.values()) {
			if (b.owner == u.id) {
				comments += b.comments.size();
				for (JsonObject file : b.medias) {
					size += has(file, "size") ? file.get("size").getAsDouble() : 0;
				}
			}
		}
		person.addProperty("comments", comments);
		person.addProperty("size", (int) size);
		person.addProperty("plan", 0);
		person.addProperty("planDescription", "");
		person.addProperty("facebookFriend", 0);
		person.addProperty("favorite", me.follows.contains(u.id) ? 1 : 0);
		return person;
	}

	JsonObject friend(U u, U me) {
		JsonObject friend = new JsonObject();
		friend.addProperty("userId", String.valueOf(u.id));
		friend.addProperty("name", u.name);
		friend.addProperty("photo", link(u.photo));
		friend.addProperty("facebookId", (String) null);
		int books = 0;
		String last = "";
		for (B b : state.books.values()) {
			if (b.owner == u.id && visible(b, me)) {
				books++;
				last = b.lastUpdate.compareTo(last) > 0 ? b.lastUpdate : last;
			}
		}
		friend.addProperty("books", books);
		friend.addProperty("lastModified", last);
		friend.addProperty("favorite", me.follows.contains(u.id) ? 1 : 0);
		return friend;
	}

	long views(U u) {
		return state.books.values().stream().filter(b -> b.owner == u.id).mapToLong(b -> b.views).sum();
	}

	/** The page a book's webPlayURL names: the book's name and its chapters, one per media in book order. */
	synchronized String page(long id, String base) {
		this.base = base;
		B b = state.books.get(id);
		if (b == null) {
			return null;
		}
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'><title>")
				.append(Feed.escape(b.name)).append("</title></head><body><h1>").append(Feed.escape(b.name)).append("</h1><ol>");
		for (JsonObject media : b.medias) {
			String file = Feed.escape(link(s(media, "fileName")));
			html.append(l(media, "type") == 2 ? "<li><video controls src='" + file + "'></video></li>" : "<li><img src='" + file + "'></li>");
		}
		return html.append("</ol></body></html>").toString();
	}

	String link(String key) {
		return key == null ? null : base + "/files/" + key;
	}

	static JsonObject ok() {
		return error("OK", "");
	}

	static JsonObject error(String status, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		answer.addProperty("message", message);
		return answer;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String hash(JsonObject json) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(json.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				hex.append(String.format("%02x", digest[i]));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String s(JsonObject r, String name) {
		JsonElement e = r.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static boolean has(JsonObject r, String name) {
		String value = s(r, name);
		return value != null && !value.isEmpty();
	}

	static long l(JsonObject r, String name) {
		try {
			return (long) Double.parseDouble(s(r, name));
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
