/*
 * Declares the user endpoints of a Retrofit 1 client: each method POSTs its parameter as the
 * serialized request body to its annotated path and reports the result asynchronously through the
 * Callback. register, getProfile, updateprofile and associateUser all answer with
 * UserInfoResponse, so one response handler can process each of them.
 */
package com.dravonix.restclient.service;

import com.dravonix.restclient.parameter.FollowerParameter;
import com.dravonix.restclient.parameter.GetProfileParameter;
import com.dravonix.restclient.parameter.GetUsersParameter;
import com.dravonix.restclient.parameter.LoginInformationParameter;
import com.dravonix.restclient.parameter.RegisterParameter;
import com.dravonix.restclient.parameter.SearchParameter;
import com.dravonix.restclient.parameter.StoryTVStatusParameter;
import com.dravonix.restclient.parameter.UpdateProfileParameter;
import com.dravonix.restclient.response.GetUsersResponse;
import com.dravonix.restclient.response.SearchResponse;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.restclient.response.StoryTVStatusResponse;
import com.dravonix.restclient.response.UserInfoResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface UserService {
	@POST("/register")
	public void register(@Body RegisterParameter parameter, Callback<UserInfoResponse> callback);

	@POST("/getprofile")
	public void getProfile(@Body GetProfileParameter parameter, Callback<UserInfoResponse> callback);

	@POST("/getusers")
	public void getusers(@Body GetUsersParameter parameter, Callback<GetUsersResponse> callback);

	/**
	 * Adding and removing a follower send the same FollowerParameter and get only a StatusResponse
	 * back.
	 */
	@POST("/addfollower")
	public void addfollower(@Body FollowerParameter parameter, Callback<StatusResponse> callback);

	@POST("/removefollower")
	public void removefollower(@Body FollowerParameter parameter, Callback<StatusResponse> callback);

	@POST("/updateprofile")
	public void updateprofile(@Body UpdateProfileParameter parameter, Callback<UserInfoResponse> callback);

	/**
	 * Both association calls send LoginInformationParameter, but only associateUser returns user
	 * info; disassociateUser returns a bare status.
	 */
	@POST("/associateuser")
	public void associateUser(@Body LoginInformationParameter parameter, Callback<UserInfoResponse> callback);

	@POST("/disassociateuser")
	public void disassociateUser(@Body LoginInformationParameter parameter, Callback<StatusResponse> callback);

	@POST("/search")
	public void search(@Body SearchParameter parameter, Callback<SearchResponse> callback);

	/**
	 * The path /appstorytvstatus differs from the method name, so tracing this call means
	 * searching for the path.
	 */
	@POST("/appstorytvstatus")
	public void storyTVStatus(@Body StoryTVStatusParameter parameter, Callback<StoryTVStatusResponse> callback);
}
