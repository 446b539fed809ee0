/*
 * Gives callers upload, download and pending-upload checks that all go through the one
 * TransferUtility each S3Uploader holds. The first call of any public method builds it, and each
 * returned TransferObserver tracks one transfer.
 */
package com.solnetix.builder.lib;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.solnetix.wb.R;

import java.io.File;
import java.util.List;

/**
 * Uploads files to S3 through one lazily built TransferUtility, using Cognito credentials in
 * US_EAST_1; both services are reached at R.string.AWS_ENDPOINT, buckets path-style.
 */
public class S3Uploader {
	/**
	 * Null until first use; once set, it is reused even when later calls pass a different context.
	 */
	private TransferUtility transferUtility;

	private CognitoCachingCredentialsProvider createCredentialsProvider(Context context) {
		String accountId = context.getResources().getString(R.string.AWS_ACCOUNT_ID);
		// The identity client is given anonymous credentials. Apart from the context, the string
		// from AWS_ACCOUNT_ID and this client are the only non-null inputs to the provider.
		AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
		identityClient.setRegion(Region.getRegion(Regions.US_EAST_1));
		identityClient.setEndpoint(context.getResources().getString(R.string.AWS_ENDPOINT));
		return new CognitoCachingCredentialsProvider(
				context.getApplicationContext(),
				null, accountId, null, null, identityClient, null
		);
	}

	private TransferUtility getTransferUtility(Context context) {
		if (transferUtility == null) {
			TransferUtility.Builder builder =
				TransferUtility.builder();

			// Only the application context goes to the builder and clients, so the cached utility
			// holds no reference to an activity.
			builder.context(context.getApplicationContext());
			AmazonS3Client s3Client = new AmazonS3Client(
				createCredentialsProvider(
					context.getApplicationContext()
				)
			);
			s3Client.setEndpoint(context.getResources().getString(R.string.AWS_ENDPOINT));
			s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
			builder.s3Client(s3Client);
			transferUtility = builder.build();
		}
		return transferUtility;
	}

	private List<TransferObserver> pendingUploads(Context context) {
		TransferUtility transferUtility = getTransferUtility(context);
		// The list comes straight from TransferUtility and is not filtered by transfer state here.
		return transferUtility.getTransfersWithType(TransferType.UPLOAD);
	}

	public TransferObserver upload(Context context, String bucket, String key, File file) {
		TransferUtility transferUtility = getTransferUtility(context);
		// Starts the transfer and returns its observer at once, without waiting for the upload to
		// finish.
		return transferUtility.upload(bucket, key, file);
	}

	/**
	 * Mirror of upload: fetches the object at bucket/key into the given file.
	 */
	public TransferObserver download(Context context, String bucket, String key, File file) {
		TransferUtility transferUtility = getTransferUtility(context);
		return transferUtility.download(bucket, key, file);
	}

	public boolean hasPendingUploads(Context context) {
		List<TransferObserver> pendingUploads = pendingUploads(context);
		return pendingUploads.size() > 0;
	}

	public TransferObserver uploadWithMetadata(Context context, String bucket, String key, File file, ObjectMetadata metadata) {
		TransferUtility transferUtility = getTransferUtility(context);
		// Works like upload but sends metadata with the object; the last two arguments are passed
		// as null.
		return transferUtility.upload(bucket, key, file, metadata, null, null);
	}
}
