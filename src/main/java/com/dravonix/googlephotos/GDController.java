/*
 * Calls a Google Photos XML feed over HTTP and turns its entry elements into MediaGallery and
 * Media objects. One shared instance keeps the auth token set through setAPIToken and the
 * next-page link found in the last album feed, and fetchFromServer sends that token as a header on
 * every GET. Album pages must be requested in order: page 1 builds its URL from the user id, and
 * each later page reuses the next link stored by the previous parse. Each response is parsed with
 * DOM by walking each entry's children and picking values by element name. Parse errors are
 * printed and give an empty list.
 */
package com.dravonix.googlephotos;

import android.util.Log;

import com.dravonix.model.Media;
import com.dravonix.model.MediaGallery;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fetches Google Photos albums and their media.
 */
public class GDController {

    /**
     * Sent as the auth header value after Constants.HEADER_AUTH_VAL_PRFX by fetchFromServer.
     */
    private String googleAuthToken = null;
    /**
     * Created on the first getInstance call and then shared, so the token and nextLink persist
     * between calls from anywhere in the app.
     */
    private static GDController myInstance = null;
    private ArrayList<Media> imageFeed = new ArrayList<>();
    /**
     * The href of the rel="next" link from the last album page that parsed. Null means no further
     * album page is known. getUrl builds every album page after the first from it.
     */
    private String nextLink = null;
    private String TAG = GDController.class.getSimpleName();

    private GDController() {

    }

    public static GDController getInstance() {
        if(myInstance == null){
            myInstance = new GDController();
        }
        return myInstance;
    }

    public void setAPIToken(String token) {
        googleAuthToken = token;
    }

    public ArrayList<Media> getImageFeed() {
        return imageFeed;
    }

    /**
     * Reflects album paging only, because getGooglePhotosAlbumMedias never reads or changes
     * nextLink.
     */
    public boolean isMoreAvailable() {
        return nextLink != null;
    }
    
    /**
     * Returns null when the body is exactly "Unknown user". Otherwise it returns a list, which is
     * empty when the body is empty or fails to parse. A pageNo above 1 depends on the nextLink
     * stored by the preceding call.
     */
    public ArrayList<MediaGallery> getGooglePhotosGaleries(int pageNo, String userId) {
        ArrayList<MediaGallery> mediaGalleries = new ArrayList<>();

        String response = fetchFromServer(getUrl(pageNo, userId));
        if(!response.isEmpty() && !response.equals("Unknown user")) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Keeps entity references as EntityReference nodes instead of replacing them with
                // their text.
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // fetchFromServer joined the body's lines without separators, so line breaks
                // inside text values are already gone here.
                Document doc = dBuilder.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));

                // The feed's own "next" link, if any, is where the following page continues.
                nextLink = null;
                // nextLink is reset first so that a page with no next link ends paging. Only
                // direct children of the root element are checked, so links inside entries are
                // ignored. If several next links appear, the last one wins.
                NodeList feedLinks = doc.getDocumentElement().getChildNodes();
                for (int i = 0; i < feedLinks.getLength(); i++) {
                    Node link = feedLinks.item(i);
                    if (link.getNodeName().equals("link") && "next".equals(((org.w3c.dom.Element) link).getAttribute("rel"))) {
                        nextLink = ((org.w3c.dom.Element) link).getAttribute("href");
                    }
                }

                // Searches the whole document, so entries come in document order at any depth.
                NodeList albumList = doc.getElementsByTagName("entry");

                for (int i = 0; i < albumList.getLength(); i++) {
                    Node node = albumList.item(i);

                    NodeList children = node.getChildNodes();
                    // Defaults are empty strings, so a missing element leaves its field as "".
                    String albumName = "";
                    String albumCoverImageUrl = "";
                    String feedUrl = "";
                    String mediaCount = "";
                    String albumType = "";
                    String title = "";

                    for (int j = 0; j < children.getLength(); j++) {
                        Node childNode = children.item(j);
                        childNode.getNodeName();
                        switch (childNode.getNodeName()) {
                            // The cover is the url attribute of a media:thumbnail. If a group
                            // holds several thumbnails, the last one wins.
                            case "media:group":
                                NodeList mediaChildren = childNode.getChildNodes();
                                for (int k = 0; k < mediaChildren.getLength(); k++) {
                                    Node mediaNode = mediaChildren.item(k);
                                    switch (mediaNode.getNodeName()) {
                                        case "media:thumbnail":
                                            NamedNodeMap attributes = mediaNode.getAttributes();
                                            for (int l = 0; l < attributes.getLength(); l++) {
                                                Node atNode = attributes.item(l);
                                                if (atNode.getNodeName().equals("url")) {
                                                    albumCoverImageUrl = atNode.getNodeValue();
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;
                            case "title":
                                title = getNodeValue(childNode);
                                break;
                            case "gphoto:numphotos":
                                mediaCount = getNodeValue(childNode);
                                break;
                            case "link":
                                String rel = "";
                                String href = "";
                                NamedNodeMap linkAttributes = childNode.getAttributes();
                                for (int l = 0; l < linkAttributes.getLength(); l++) {
                                    Node atNode = linkAttributes.item(l);
                                    if (atNode.getNodeName().equals("href")) {
                                        href = atNode.getNodeValue();
                                    } else if (atNode.getNodeName().equals("rel")) {
                                        rel = atNode.getNodeValue();
                                    }
                                }
                                // Only a link whose rel is this feed schema sets feedUrl. All
                                // other links in the entry are ignored.
                                if (rel.equals("http://schemas.google.com/g/2005#feed")) {
                                    feedUrl = href;
                                }
                                break;
                            case "gphoto:albumType":
                                albumType = getNodeValue(childNode);
                                // The result depends on element order: a non-InstantUpload album
                                // takes the title only if <title> came before this element.
                                // InstantUpload albums always get the fixed name "All Google
                                // Photos".
                                if (Util.isStringValid(albumType) && albumType.equals("InstantUpload")) {
                                    albumName = "All Google Photos";
                                } else {
                                    albumName = title;
                                }
                                break;
                        }
                    }
                    // Falls back to the title when Util.isStringValid rejects albumName, for
                    // example when no albumType element appeared. A count of "12" becomes 12, and
                    // a missing or non-numeric count becomes 0. The other arguments are fixed
                    // values.
                    MediaGallery mediaGallery = new MediaGallery(
                            Util.isStringValid(albumName) ? albumName : title, albumCoverImageUrl, null, null,
                            false, 4, "0", Util.isStringValidNumber(mediaCount) ? Integer.parseInt(mediaCount) : 0,
                            feedUrl , true);
                    mediaGalleries.add(mediaGallery);
                }
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if(response.equals("Unknown user")) {
            // Null lets callers tell an unknown user apart from an album list that is simply
            // empty.
            return null;
        }
        return mediaGalleries;
    }

    /**
     * Returns the value of the first child, which for <title>Trip</title> is "Trip".
     */
    String getNodeValue(Node node) {
        return node.getChildNodes().item(0).getNodeValue();
    }

    /**
     * Pages by index, not by nextLink. With N as URL_MAX_NUMBER_OF_RESULTS, page 1 sends no index
     * and page p sends a start index of N*(p-1)+1, so page 3 asks for 2N+1. Parse errors give an
     * empty list.
     */
    public ArrayList<Media> getGooglePhotosAlbumMedias(int pageNo, String feedUrl) {
        ArrayList<Media> mediaList = new ArrayList<>();
        String response = fetchFromServer(feedUrl + Constants.URL_MEDIA_FIELDS + "&" + Constants.URL_MEDIA_MAX_RESULTS +
                (pageNo > 1 ? "&" + Constants.URL_MEDIA_INDEX + (Constants.URL_MAX_NUMBER_OF_RESULTS * (pageNo - 1)  + 1) : ""));
        if(!response.isEmpty()) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));

                NodeList feedList = doc.getElementsByTagName("entry");

                for (int i = 0; i < feedList.getLength(); i++) {
                    Node node = feedList.item(i);

                    NodeList children = node.getChildNodes();
                    String title = "";
                    String largeImageUrl = "";
                    String thumbImageUrl = "";
                    String originalUrl = "";
                    String photoTimestamp = "";
                    String photoDate = "";
                    String size = "";
                    String width = "";
                    String height = "";

                    // Stays 0 when no media:content carries a medium attribute. It becomes 1 for
                    // an image and 2 for a video, and a later media:content overwrites it.
                    int mediaType = 0;

                    for (int j = 0; j < children.getLength(); j++) {
                        Node childNode = children.item(j);
                        childNode.getNodeName();
                        switch (childNode.getNodeName()) {
                            case "media:group":
                                NodeList mediaChildren = childNode.getChildNodes();
                                for (int k = 0; k < mediaChildren.getLength(); k++) {
                                    // These values are reset for each rendition so that a url or
                                    // size from one media:content does not carry over to the next.
                                    String url = "";
                                    String height2 = "";
                                    String width2 = "";
                                    String medium = "";
                                    Node mediaNode = mediaChildren.item(k);
                                    switch (mediaNode.getNodeName()) {
                                        case "media:content":
                                            NamedNodeMap attributes = mediaNode.getAttributes();
                                            for (int l = 0; l < attributes.getLength(); l++) {
                                                Node atNode = attributes.item(l);
                                                if (atNode.getNodeName().equals("url")) {
                                                    url = atNode.getNodeValue();
                                                } else if (atNode.getNodeName().equals("height")) {
                                                    height2 = atNode.getNodeValue();
                                                } else if (atNode.getNodeName().equals("width")) {
                                                    width2 = atNode.getNodeValue();
                                                } else if (atNode.getNodeName().equals("medium")) {
                                                    medium = atNode.getNodeValue();
                                                    // 2 = video, 1 = image
                                                    mediaType = medium.contains("video") ? 2 : 1;
                                                }
                                            }
                                            // For an image, the single base URL gets imgmax
                                            // queries for the 1920 and 1280 sizes and is also kept
                                            // as the original. The 220 list thumbnail is built
                                            // from it further down.
                                            if (!medium.equals("video")) {
                                                largeImageUrl = url + "?imgmax=1920";
                                                thumbImageUrl = url + "?imgmax=1280";
                                                originalUrl = url;
                                            } else {
                                                // Pick a 641-1280px rendition as large and a <=640px one as thumbnail
                                                int mHeight = Util.isStringValidNumber(height2) ? Integer.parseInt(height2) : 0,
                                                        mWidth = Util.isStringValidNumber(width2) ? Integer.parseInt(width2) : 0;
                                                // The longer side chooses the rendition; a square
                                                // compares width. A portrait 720x1280 has height
                                                // 1280 in (640, 1280], so it becomes large. A
                                                // 480x640 has height 640, so it becomes the
                                                // thumbnail. A 1080x1920 is skipped. Missing sizes
                                                // parse as 0 and give a thumbnail. Later matching
                                                // renditions overwrite earlier ones.
                                                if(mHeight > mWidth) {
                                                    if(mHeight <= 1280 && mHeight > 640) {
                                                        largeImageUrl = url;
                                                    } else if(mHeight > 640) {
                                                        // Moves on to the next media:content and leaves the
                                                        // large and thumbnail URLs unchanged.
                                                        continue;
                                                    } else {
                                                        thumbImageUrl = url;
                                                    }
                                                } else {
                                                    if(mWidth <= 1280 && mWidth > 640) {
                                                        largeImageUrl = url;
                                                    } else if(mWidth > 640) {
                                                        continue;
                                                    } else {
                                                        thumbImageUrl = url;
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;
                            case "title":
                                title = getNodeValue(childNode);
                                break;
                            case "gphoto:timestamp":
                                photoTimestamp = getNodeValue(childNode);
                                break;
                            case "gphoto:size":
                                size = getNodeValue(childNode);
                                break;
                            case "gphoto:width":
                                width = getNodeValue(childNode);
                                break;
                            case "gphoto:height":
                                height = getNodeValue(childNode);
                                break;
                        }
                    }
                    // Converted to display text by DateUtil; this stays empty when the entry has
                    // no timestamp.
                    photoDate = Util.isStringValid(photoTimestamp) ? DateUtil.getStringDateWithTime(DateUtil.timestampToDate(photoTimestamp)) : "";
                    // Entries whose title contains "-ANIMATION.gif" are dropped after parsing. i
                    // still counts them, so the positions given to the remaining media have gaps.
                    if(title.contains("-ANIMATION.gif")) {
                        continue;
                    }
                    // The position is i + (pageNo-1)*N, so the entry with i=3 on page 2 gets N+3.
                    // The size parses as a double or falls back to 0. The list thumbnail is
                    // originalUrl plus imgmax=220. For a video, originalUrl stays "" unless a
                    // non-video media:content appeared in the same group.
                    Media media = new Media("", title, title, -1, Double.valueOf(2.0),
                            mediaType, Double.valueOf(Util.isStringValidDouble(size) ? Double.parseDouble(size) : 0),
                            0, photoDate, false, false, "", "", String.valueOf(""), width,
                            height , originalUrl + "?imgmax=220", originalUrl, thumbImageUrl,
                            largeImageUrl, true, i + (pageNo - 1) * Constants.URL_MAX_NUMBER_OF_RESULTS);
                    mediaList.add(media);
                }

            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mediaList;
    }

    /**
     * Page 1 is built from the base files URL, the user id, the field list and the API key. Every
     * other page appends the key to nextLink, so a page above 1 only works after an earlier album
     * call has stored that link.
     */
    private String getUrl(int pageNo, String userId){
        String url;
        if(pageNo == 1){
            url = Constants.getUrlFiles() + userId + Constants.URL_FILES_FIELDS
                    + Constants.URL_EXTN_API_KEY;
        } else {
            url = nextLink + Constants.URL_EXTN_API_KEY;
        }
        return url;
    }

    /**
     * A plain holder for a title and two image links. As a non-static inner class, it can only be
     * created through a GDController instance.
     */
    public class GDModel{
        public String title;
        public String thumbnailLink;
        public String fullImageLink;
    }
    /**
     * Performs an authorized GET request and returns the response body.
     * @param urlStr the URL to request
     * @return the response body, or what was read before an I/O error
     */
    private String fetchFromServer(String urlStr){
        // Collects the body. Lines are appended without separators.
        StringBuffer response = new StringBuffer();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            // A failure to set the header is only logged, and the request goes ahead without it.
            try {
                connection.setRequestProperty(Constants.HEADER_NAME_AUTH, Constants.HEADER_AUTH_VAL_PRFX + googleAuthToken);
            }
            catch (Exception e) {
                Log.e(TAG, "Auth header not set", e);
            }
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "Server response: " + responseCode);
            InputStream inputStream;
            // Status codes below 400 are read from the input stream and others from the error
            // stream, so an error body reaches the caller's checks in the same way as a success
            // body.
            if (responseCode < 400) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            // With no stream to read (getErrorStream can return null), the empty string is
            // returned.
            if (inputStream == null) {
                return response.toString();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            // On an I/O error, whatever was read so far is returned. The finally block disconnects
            // in every case once a connection exists.
            Log.d(TAG, "Request failed", e);
        } finally {
            if (Util.isObjectNotNull(connection))
                connection.disconnect();
        }
        Log.d(TAG, response.toString());
        return response.toString();
    }
}
