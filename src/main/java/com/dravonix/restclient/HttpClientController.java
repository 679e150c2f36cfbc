/*
 * Builds Retrofit service proxies for the user and book web services, which share one static Gson
 * converter. getInstance rebuilds that Gson on every call and then creates the single controller
 * if it does not exist yet. The provide methods read mConverter, so getInstance must run first, or
 * the GsonConverter is given null. Each provide call builds a new RestAdapter and OkHttpClient
 * whose endpoint is the server URL from Settings plus a path suffix. The Gson writes only @Expose
 * fields, writes nulls as well, and parses dates through DateDeserializer.
 */
package com.dravonix.restclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dravonix.restclient.service.BookService;
import com.dravonix.restclient.service.UserService;
import com.dravonix.util.DateUtil;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class HttpClientController {
	static HttpClientController mInstance;
	/**
	 * Every service built here uses this converter; each getInstance call replaces it with a new
	 * instance.
	 */
	static Gson mConverter;

	HttpClientController() {

	}

	/**
	 * Registered for Date in getInstance; it handles parsing only, since it implements just
	 * JsonDeserializer.
	 */
	static class DateDeserializer implements JsonDeserializer<Date> {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Try each supported format in turn; fail if none of them matches
			for (String dateFormat : DateUtil.DATE_FORMATS) {
				try {
					// DateFormat.parse(String) need not consume the whole text, so an earlier,
					// shorter format in DATE_FORMATS can match a longer string; the first format
					// that parses wins.
					return new SimpleDateFormat(dateFormat, Locale.getDefault()).parse(json.getAsString());
				} catch (ParseException e) {
					// try the next format
				}
			}
			// Reached only when every format failed; the message lists all formats tried.
			throw new JsonParseException("Unparseable date: \"" + json.getAsString() + "\". Supported formats: " + Arrays.toString(DateUtil.DATE_FORMATS));
		}
	}

	public static HttpClientController getInstance() {
		// Rebuilt even when the instance already exists; services built earlier keep the converter
		// they were given.
		mConverter = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.disableHtmlEscaping().serializeNulls()
				.setDateFormat("yyyy-MM-dd")
				.registerTypeAdapter(Date.class, new DateDeserializer())
				.create();
		// The controller is created once and reused; later calls only refresh mConverter.
		if (mInstance == null) {
			mInstance = new HttpClientController();
		}
		return mInstance;
	}

	public UserService provideUserService() {
		RestAdapter.Builder builder = new RestAdapter.Builder();
		// The server URL is read when the service is built, so a changed setting applies only to
		// services built afterwards; e.g. a URL S gives the endpoint S/webservice/user.
		builder.setEndpoint(com.dravonix.storage.Settings.getServerUrl(com.dravonix.activity.SnapApplication.getContext()) + "/webservice/user");
		builder.setLogLevel(RestAdapter.LogLevel.BASIC);
		OkHttpClient client = new OkHttpClient();
		builder.setClient(new OkClient(client));
		// Depends on mConverter having been set by getInstance.
		builder.setConverter(new GsonConverter(mConverter));
		return builder.build().create(UserService.class);
	}

	/**
	 * Built the same way as provideUserService, with the /webservice/book suffix.
	 */
	public BookService provideBookService() {
		RestAdapter.Builder builder = new RestAdapter.Builder();
		builder.setEndpoint(com.dravonix.storage.Settings.getServerUrl(com.dravonix.activity.SnapApplication.getContext()) + "/webservice/book");
		builder.setLogLevel(RestAdapter.LogLevel.BASIC);
		OkHttpClient client = new OkHttpClient();
		builder.setClient(new OkClient(client));
		builder.setConverter(new GsonConverter(mConverter));
		return builder.build().create(BookService.class);
	}

}
