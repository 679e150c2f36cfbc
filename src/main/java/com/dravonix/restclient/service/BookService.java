/*
 * Declares the book endpoints of a Retrofit 1 REST client: Retrofit builds the implementation, and
 * each method POSTs its parameter object as the serialized request body to the path in its
 * annotation, relative to the adapter's endpoint. Every method returns void and takes a Callback,
 * so calls are asynchronous and the result or error arrives through that callback, not as a return
 * value. Several methods share parameter and response types, so the path is often the only thing
 * that tells two calls apart.
 */
package com.dravonix.restclient.service;

import com.dravonix.restclient.parameter.AddRemoveTopFilmParameter;
import com.dravonix.restclient.parameter.BookDetailParameter;
import com.dravonix.restclient.parameter.BookParameter;
import com.dravonix.restclient.parameter.CheckPasswordParameter;
import com.dravonix.restclient.parameter.GetLikesParameter;
import com.dravonix.restclient.parameter.ListParameter;
import com.dravonix.restclient.parameter.RemoveBookParameter;
import com.dravonix.restclient.parameter.UploadAudioParameter;
import com.dravonix.restclient.parameter.UploadMediaParameter;
import com.dravonix.restclient.parameter.UploadPhotoParameter;
import com.dravonix.restclient.parameter.UploadProgressParameter;
import com.dravonix.restclient.parameter.ViewBookParameter;
import com.dravonix.restclient.response.AddBookResponse;
import com.dravonix.restclient.response.AddRemoveTopFilmResponse;
import com.dravonix.restclient.response.BookDetailResponse;
import com.dravonix.restclient.response.GetCommentsResponse;
import com.dravonix.restclient.response.GetLikesResponse;
import com.dravonix.restclient.response.ListBooksResponse;
import com.dravonix.restclient.response.MediaUploadResponse;
import com.dravonix.restclient.response.PhotoUploadResponse;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.restclient.response.UploadProgressResponse;
import com.dravonix.restclient.response.ViewBookResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface BookService {
	@POST("/add")
	public void add(@Body BookParameter parameter, Callback<AddBookResponse> callback);

	/**
	 * Update reuses BookParameter from add but answers with BookDetailResponse, not
	 * AddBookResponse, so callers get the detail shape back.
	 */
	@POST("/update")
	public void update(@Body BookParameter parameter, Callback<BookDetailResponse> callback);

	@POST("/list")
	public void list(@Body ListParameter parameter, Callback<ListBooksResponse> callback);

	@POST("/detail")
	public void detail(@Body BookDetailParameter parameter, Callback<BookDetailResponse> callback);

	@POST("/view")
	public void view(@Body ViewBookParameter parameter, Callback<ViewBookResponse> callback);

	@POST("/remove")
	public void remove(@Body RemoveBookParameter parameter, Callback<StatusResponse> callback);

	@POST("/photoupload")
	public void photoUpload(@Body UploadPhotoParameter parameter, Callback<PhotoUploadResponse> callback);

	@POST("/mediaupload")
	public void mediaUpload(@Body UploadMediaParameter parameter, Callback<MediaUploadResponse> callback);

	/**
	 * Audio upload has its own parameter type but shares MediaUploadResponse with mediaUpload, so
	 * one handler can serve both.
	 */
	@POST("/audioupload")
	public void audioUpload(@Body UploadAudioParameter parameter, Callback<MediaUploadResponse> callback);

	/**
	 * This and the next four methods all send GetLikesParameter, so only the path and the response
	 * type separate them; like, getLikes and getViews share GetLikesResponse, and addComment and
	 * getComments share GetCommentsResponse.
	 */
	@POST("/like")
	public void like(@Body GetLikesParameter parameter, Callback<GetLikesResponse> callback);

	@POST("/addcomment")
	public void addComment(@Body GetLikesParameter parameter, Callback<GetCommentsResponse> callback);

	@POST("/getlikes")
	public void getLikes(@Body GetLikesParameter parameter, Callback<GetLikesResponse> callback);

	@POST("/getviews")
	public void getViews(@Body GetLikesParameter parameter, Callback<GetLikesResponse> callback);

	@POST("/getcomments")
	public void getComments(@Body GetLikesParameter parameter, Callback<GetCommentsResponse> callback);

	@POST("/checkpassword")
	public void checkPassword(@Body CheckPasswordParameter parameter, Callback<StatusResponse> callback);

	@POST("/uploadprogress")
	public void uploadProgress(@Body UploadProgressParameter parameter, Callback<UploadProgressResponse> callback);
	
	/**
	 * Adding and removing a top film use one parameter type and one response type, so the path
	 * alone selects the action.
	 */
	@POST("/addtopfilm")
	public void addTopFilm(@Body AddRemoveTopFilmParameter parameter, Callback<AddRemoveTopFilmResponse> callback);
	
	@POST("/removetopfilm")
	public void removeTopFilm(@Body AddRemoveTopFilmParameter parameter, Callback<AddRemoveTopFilmResponse> callback);
}
