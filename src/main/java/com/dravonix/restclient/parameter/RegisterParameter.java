/*
 * Registration body: device info plus either a facebook token or name, email, code and photo,
 * depending on the constructor; both constructors set androidReceipt and isStoryTv.
 */
package com.dravonix.restclient.parameter;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class RegisterParameter extends AndroidInfoParameter {

	@Expose
	String facebookToken;
	@Expose
	String androidReceipt;
	@Expose
	String isStoryTv;


	@Expose
	String name;
	@Expose
	String email;
	@Expose
	String code;
	@Expose
	String photo;

	/**
	 * name, email, code and photo stay null with this constructor.
	 */
	public RegisterParameter(Context context, String facebookToken, String receipt, String isStoryTv){
		super(context);
		this.facebookToken = facebookToken;
		androidReceipt = receipt;
		this.isStoryTv = isStoryTv;
	}

	/**
	 * facebookToken stays null with this constructor.
	 */
	public RegisterParameter(Context context, String name, String email, String code, String photo, String receipt, String isStoryTv){
		super(context);
		this.name = name;
		this.email = email;
		this.code = code;
		this.photo = photo;
		androidReceipt = receipt;
		this.isStoryTv = isStoryTv;
	}

}
