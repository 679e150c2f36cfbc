package com.dravonix.util;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.dravonix.storage.Settings;

/**
 * The S3 client and transfer utility, on Cognito credentials as SnapActivity.registerS3 builds
 * them. When the server setting names another backend than the default, Cognito and S3 are both
 * asked at that address (S3 path-style). Both are shared and built again when the setting changes.
 */
public class S3_Util {
	static final String IDENTITY_POOL_ID = "us-east-1:YOUR_IDENTITY_POOL_ID";

	static AmazonS3Client sS3Client;
	static TransferUtility sTransferUtility;
	static String sServerUrl;

	public static synchronized AmazonS3Client getS3Client(Context context) {
		String serverUrl = Settings.getServerUrl(context);
		if (sS3Client == null || !serverUrl.equals(sServerUrl)) {
			Context appContext = context.getApplicationContext();
			if (Settings.DEFAULT_SERVER_URL.equals(serverUrl)) {
				sS3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(appContext, IDENTITY_POOL_ID, Regions.US_EAST_1));
			} else {
				AmazonCognitoIdentityClient cognitoClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
				cognitoClient.setEndpoint(serverUrl);
				sS3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(appContext, null, IDENTITY_POOL_ID, null, null, cognitoClient, null));
				sS3Client.setEndpoint(serverUrl);
				sS3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
			}
			sTransferUtility = new TransferUtility(sS3Client, appContext);
			sServerUrl = serverUrl;
		}
		return sS3Client;
	}

	public static synchronized TransferUtility getTransferUtility(Context context) {
		getS3Client(context);
		return sTransferUtility;
	}
}
