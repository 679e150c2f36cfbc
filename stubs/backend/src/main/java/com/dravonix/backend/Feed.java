// Replacement for the Google Photos album feed that GDController reads (its service is gone): the albums
// are the folders of photosDir, in the same Atom XML, and the images are served at the URLs it names.
package com.dravonix.backend;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

class Feed {
	static final Pattern IMAGE = Pattern.compile("(?i).*\\.(jpe?g|png|gif|bmp|webp)$");
	static final String HEAD = "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'"
			+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'"
			+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'>";

	final File photosDir;

	Feed(File photosDir) {
		this.photosDir = photosDir;
	}

	void handle(HttpServletRequest request, HttpServletResponse exchange, String path) throws IOException {
		// Every link in the feed is built from the request's Host header over plain http, so
		// albums, thumbnails and photos all point back at this server rather than at Google's own
		// hosts, which the real feed names.
		String base = "http://" + request.getHeader("Host");
		String query = request.getQueryString() == null ? "" : request.getQueryString();
		Matcher media = Pattern.compile("/data/media/([^/]+)/([^/]+)").matcher(path);
		if (media.matches()) {
			File album = album(media.group(1));
			File file = album == null ? null : new File(album, media.group(2));
			if (file == null || !file.isFile() || !IMAGE.matcher(file.getName()).matches()) {
				text(exchange, 404, "Photo not found");
			} else {
				image(exchange, file, (int) param(query, "imgmax", 0));
			}
			return;
		}
		String auth = request.getHeader("Authorization");
		// Only the shape of the Authorization header is checked here: any non-empty bearer value
		// other than the literal "null" is accepted, unlike Google, which rejects access tokens it
		// did not issue or that have expired.
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7 || auth.equals("Bearer null")) {
			text(exchange, 401, "Token invalid");
			return;
		}
		Matcher feed = Pattern.compile("/data/feed/api/user/([^/]+)(/albumid/([^/]+))?").matcher(path);
		if (!feed.matches()) {
			text(exchange, 404, "Not found");
			return;
		}
		if (!photosDir.isDirectory()) {
			text(exchange, 404, "Unknown user");
			return;
		}
		// The user segment of the path is only echoed into the title and the album links. Whatever
		// user is named, the same folders of photosDir are listed, whereas the real service lists
		// the albums of the user in the path.
		String user = encode(feed.group(1));
		StringBuilder xml = new StringBuilder(HEAD);
		if (feed.group(3) == null) {
			List<File> albums = list(photosDir.listFiles(File::isDirectory));
			xml.append("<title>").append(escape(feed.group(1))).append("</title><openSearch:totalResults>")
					.append(albums.size()).append("</openSearch:totalResults>");
			for (File album : albums) {
				List<File> photos = photos(album);
				// The album's gphoto:id is its URL-encoded folder name rather than a numeric id
				// like those of the real feed.
				xml.append("<entry><title>").append(escape(album.getName())).append("</title><gphoto:id>").append(encode(album.getName()))
						.append("</gphoto:id><gphoto:numphotos>").append(photos.size()).append("</gphoto:numphotos><link rel='http://schemas.google.com/g/2005#feed' type='application/atom+xml' href='")
						.append(escape(base + "/data/feed/api/user/" + user + "/albumid/" + encode(album.getName()))).append("'/><media:group>");
				if (!photos.isEmpty()) {
					xml.append("<media:thumbnail url='").append(escape(url(base, photos.get(0)) + "?imgmax=220")).append("'/>");
				}
				xml.append("</media:group></entry>");
			}
		} else {
			File album = album(feed.group(3));
			if (album == null || !album.isDirectory()) {
				text(exchange, 404, "Album not found");
				return;
			}
			List<File> photos = photos(album);
			int start = (int) Math.max(1, param(query, "start-index", 1));
			int max = (int) Math.max(1, param(query, "max-results", 1000));
			xml.append("<title>").append(escape(album.getName())).append("</title><openSearch:totalResults>").append(photos.size())
					.append("</openSearch:totalResults><openSearch:startIndex>").append(start).append("</openSearch:startIndex><openSearch:itemsPerPage>")
					.append(max).append("</openSearch:itemsPerPage>");
			if (start - 1 + max < photos.size()) {
				xml.append("<link rel='next' type='application/atom+xml' href='").append(escape(base + request.getRequestURI() + "?"
						+ query.replaceAll("&?start-index=[^&]*", "") + "&start-index=" + (start + max))).append("'/>");
			}
			for (File photo : photos.subList(Math.min(start - 1, photos.size()), Math.min(start - 1 + max, photos.size()))) {
				int[] size = size(photo);
				String url = escape(url(base, photo));
				xml.append("<entry><title>").append(escape(photo.getName())).append("</title><gphoto:timestamp>").append(photo.lastModified())
						.append("</gphoto:timestamp><gphoto:size>").append(photo.length()).append("</gphoto:size><gphoto:width>").append(size[0])
						.append("</gphoto:width><gphoto:height>").append(size[1]).append("</gphoto:height><media:group><media:content url='")
						.append(url).append("' width='").append(size[0]).append("' height='").append(size[1]).append("' medium='image' type='")
						.append(type(photo)).append("'/><media:thumbnail url='").append(url).append("?imgmax=220'/></media:group></entry>");
			}
		}
		Backend.send(exchange, 200, "application/atom+xml; charset=UTF-8", xml.append("</feed>").toString().getBytes(StandardCharsets.UTF_8));
	}

	File album(String name) {
		File album = new File(photosDir, name);
		return album.getParentFile().equals(photosDir) && !name.startsWith(".") ? album : null;
	}

	List<File> photos(File album) {
		return list(album.listFiles(file -> file.isFile() && IMAGE.matcher(file.getName()).matches()));
	}

	static List<File> list(File[] files) {
		List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
		list.sort(null);
		return list;
	}

	static String url(String base, File photo) {
		return base + "/data/media/" + encode(photo.getParentFile().getName()) + "/" + encode(photo.getName());
	}

	static int[] size(File photo) {
		try (ImageInputStream in = ImageIO.createImageInputStream(photo)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (readers.hasNext()) {
				ImageReader reader = readers.next();
				reader.setInput(in);
				return new int[]{reader.getWidth(0), reader.getHeight(0)};
			}
		} catch (IOException e) {
			// unknown size
		}
		return new int[]{0, 0};
	}

	/** The image, scaled down to imgmax pixels on its longer side when it is larger. */
	static void image(HttpServletResponse exchange, File photo, int imgmax) throws IOException {
		byte[] bytes = Files.readAllBytes(photo.toPath());
		String format = type(photo).equals("image/png") ? "png" : "jpg";
		BufferedImage image = imgmax > 0 && type(photo).matches("image/(jpeg|png)") ? ImageIO.read(photo) : null;
		if (image != null && Math.max(image.getWidth(), image.getHeight()) > imgmax) {
			double scale = imgmax / (double) Math.max(image.getWidth(), image.getHeight());
			int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage scaled = new BufferedImage(width, height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(scaled, format, out);
			bytes = out.toByteArray();
		}
		Backend.send(exchange, 200, type(photo), bytes);
	}

	static String type(File photo) {
		String extension = photo.getName().substring(photo.getName().lastIndexOf('.') + 1).toLowerCase();
		return "image/" + (extension.equals("jpg") ? "jpeg" : extension);
	}

	static long param(String query, String name, long fallback) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				try {
					return Long.parseLong(pair.substring(name.length() + 1));
				} catch (NumberFormatException e) {
					return fallback;
				}
			}
		}
		return fallback;
	}

	static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static void text(HttpServletResponse exchange, int code, String text) throws IOException {
		Backend.send(exchange, code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
