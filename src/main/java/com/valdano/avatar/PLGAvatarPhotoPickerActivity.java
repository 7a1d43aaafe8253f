/*
 * Runs one photo pick at a time for a caller that polls for the result. open records a request id
 * and launches this activity, which starts an image picker. A worker thread then decodes the
 * chosen picture to at most 512 pixels on its longer side, compresses it under a byte limit and
 * stores it as Base64. The static pending, completed and result fields are changed only under the
 * class lock, and takeResult hands the outcome out once. A failure stores UNAVAILABLE, INVALID or
 * CANCELLED in place of image data.
 */
package com.valdano.avatar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PLGAvatarPhotoPickerActivity extends Activity
{
	/**
	 * Request code used when starting the picker; onActivityResult ignores results carrying any
	 * other code.
	 */
	private static final int PICK_PHOTO = 1;
	private static final int TARGET_SIZE = 512;
	private static final String REQUEST = "request";
	private static final String MAX_BYTES = "maxBytes";
	/**
	 * Id of the request in flight, or null; open refuses a new request while this is set, and
	 * complete clears it.
	 */
	private static String pending;
	/**
	 * Id and output of the last finished request, kept until takeResult reads them for that same
	 * id.
	 */
	private static String completed;
	private static String result;
	/** The picker instance on screen, which the decode worker finishes even after a rotation. */
	private static volatile PLGAvatarPhotoPickerActivity shown;

	private String request;
	private boolean decoding;

	/**
	 * Returns false for a missing or finishing activity, a null id, a non-positive limit or a
	 * request already in flight. Returns true before the launch runs on the UI thread, and a
	 * failed launch still completes the request as UNAVAILABLE.
	 */
	public static synchronized boolean open(final Activity activity,
		final String requestId, final int maxBytes)
	{
		if (activity == null || activity.isFinishing() || requestId == null ||
			maxBytes <= 0 || pending != null)
			return false;

		pending = requestId;
		completed = null;
		result = null;
		activity.runOnUiThread(() -> {
			try
			{
				final Intent intent = new Intent(activity,
					PLGAvatarPhotoPickerActivity.class);
				intent.putExtra(REQUEST, requestId);
				intent.putExtra(MAX_BYTES, maxBytes);
				activity.startActivity(intent);
			}
			catch (final RuntimeException ignored)
			{
				complete(requestId, "UNAVAILABLE");
			}
		});
		return true;
	}

	/**
	 * Returns null while the id is still pending, or the stored output once. An id that is neither
	 * pending nor completed reads as CANCELLED, so a second call after the value was taken gives
	 * CANCELLED.
	 */
	public static synchronized String takeResult(final String requestId)
	{
		if (requestId.equals(pending))
			return null;
		if (!requestId.equals(completed))
			return "CANCELLED";

		final String value = result;
		completed = null;
		result = null;
		return value;
	}

	private static synchronized boolean isPending(final String requestId)
	{
		return requestId != null && requestId.equals(pending);
	}

	/**
	 * Ignores ids that are not pending, so a later CANCELLED from onDestroy cannot overwrite a
	 * result that is already stored.
	 */
	private static synchronized void complete(final String requestId,
		final String value)
	{
		if (!isPending(requestId))
			return;
		completed = requestId;
		result = value;
		pending = null;
	}

	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		request = getIntent().getStringExtra(REQUEST);
		// Set before the pending check so the decode worker can finish whichever instance is
		// current.
		shown = this;
		if (!isPending(request))
		{
			finish();
			return;
		}
		// A recreated instance keeps waiting for the picker the first instance launched instead of
		// opening a second one.
		if (savedInstanceState != null)
			return;

		// Prefer the system photo picker; fall back to the document picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			try
			{
				startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES)
					.setType("image/*"), PICK_PHOTO);
				return;
			}
			catch (final ActivityNotFoundException | SecurityException ignored)
			{
			}
		}
		try
		{
			final Intent intent =
				new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, PICK_PHOTO);
		}
		catch (final ActivityNotFoundException | SecurityException ignored)
		{
			complete(request, "UNAVAILABLE");
			finish();
		}
	}

	@Override protected void onActivityResult(final int requestCode,
		final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The decoding flag drops any repeated result for this instance once a decode has started.
		if (requestCode != PICK_PHOTO || decoding)
			return;
		final Uri uri = data != null ? data.getData() : null;
		if (resultCode != RESULT_OK || uri == null)
		{
			complete(request, "CANCELLED");
			finish();
			return;
		}

		// Set before the worker starts so onDestroy does not record CANCELLED while the image is
		// still being processed.
		decoding = true;
		final ContentResolver resolver = getContentResolver();
		final int maxBytes = getIntent().getIntExtra(MAX_BYTES, 0);
		new Thread(() -> {
			String output = "INVALID";
			try
			{
				Bitmap image = decodePhoto(resolver, uri);
				if (image != null)
				{
					final byte[] bytes = encodePhoto(image, maxBytes);
					if (bytes != null)
						output = Base64.encodeToString(bytes, Base64.NO_WRAP);
				}
			}
			catch (final IOException | RuntimeException ignored)
			{
			}
			complete(request, output);
			// Finishes the current instance rather than this one, because a rotation may have
			// replaced it during the decode.
			final PLGAvatarPhotoPickerActivity current = shown;
			if (current != null && request.equals(current.request))
				current.runOnUiThread(current::finish);
		}, "PLGAvatarPhoto").start();
	}

	@Override protected void onDestroy()
	{
		// Cancels only when the screen is really leaving; rotation and a running decode leave the
		// request pending.
		if (!isChangingConfigurations() && !decoding)
			complete(request, "CANCELLED");
		if (shown == this)
			shown = null;
		super.onDestroy();
	}

	/**
	 * Returns null when the image size or pixels cannot be read, and lets IOException from opening
	 * the stream escape.
	 */
	private static Bitmap decodePhoto(final ContentResolver resolver, final Uri uri)
		throws IOException
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			final ImageDecoder.Source source = ImageDecoder.createSource(resolver, uri);
			return ImageDecoder.decodeBitmap(source, (decoder, decodeInfo, imageSource) -> {
				final Size size = decodeInfo.getSize();
				// A 4000x3000 photo gets scale 512/4000 = 0.128 and decodes at 512x384; smaller
				// images keep scale 1.
				final float scale = Math.min(1f, TARGET_SIZE /
					(float)Math.max(size.getWidth(), size.getHeight()));
				decoder.setTargetSize(Math.max(1, Math.round(size.getWidth() * scale)),
					Math.max(1, Math.round(size.getHeight() * scale)));
				decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
			});
		}

		// The first pass reads only the dimensions, so no pixels are allocated.
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (InputStream stream = resolver.openInputStream(uri))
		{
			BitmapFactory.decodeStream(stream, null, bounds);
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		final int largest = Math.max(bounds.outWidth, bounds.outHeight);
		// For a 4000-pixel side the sample size doubles 1, 2, 4, 8 and stops at 8, since 4000/8 =
		// 500 ≤ 512.
		while (largest / options.inSampleSize > TARGET_SIZE)
			options.inSampleSize *= 2;

		Bitmap image;
		try (InputStream stream = resolver.openInputStream(uri))
		{
			image = BitmapFactory.decodeStream(stream, null, options);
		}
		if (image == null)
			return null;

		// EXIF data is read from a third stream; if that read fails, the image is returned
		// unrotated.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try (InputStream stream = resolver.openInputStream(uri))
		{
			if (stream != null)
				orientation = new ExifInterface(stream).getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		}
		catch (final IOException | RuntimeException ignored)
		{
			return image;
		}

		final Matrix transform = new Matrix();
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90: transform.setRotate(90f); break;
			case ExifInterface.ORIENTATION_ROTATE_180: transform.setRotate(180f); break;
			case ExifInterface.ORIENTATION_ROTATE_270: transform.setRotate(-90f); break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				transform.setScale(-1f, 1f); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				transform.setScale(1f, -1f); break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				transform.setRotate(90f);
				transform.postScale(-1f, 1f); break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				transform.setRotate(-90f);
				transform.postScale(-1f, 1f); break;
			default: return image;
		}
		final Bitmap oriented = Bitmap.createBitmap(image, 0, 0,
			image.getWidth(), image.getHeight(), transform, true);
		// createBitmap may return the same instance, so the source is recycled only when a new
		// bitmap was made.
		if (oriented != image)
			image.recycle();
		return oriented;
	}

	/**
	 * Takes ownership of the image and recycles every bitmap it holds on each exit. It returns
	 * null when no size down to 64 pixels fits within maxBytes.
	 */
	private static byte[] encodePhoto(Bitmap image, final int maxBytes)
	{
		if (maxBytes <= 0)
		{
			image.recycle();
			return null;
		}
		try
		{
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final boolean preserveAlpha = image.hasAlpha();
			final Bitmap.CompressFormat format = preserveAlpha ?
				Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			// PNG ignores the quality value, so images with alpha get one attempt per size, while
			// opaque ones try three JPEG qualities.
			final int[] qualities = preserveAlpha ? new int[] { 100 } :
				new int[] { 88, 72, 55 };
			for (;;)
			{
				for (final int quality : qualities)
				{
					buffer.reset();
					if (image.compress(format, quality, buffer) && buffer.size() > 0 &&
						buffer.size() <= maxBytes)
						return buffer.toByteArray();
				}

				final int largest = Math.max(image.getWidth(), image.getHeight());
				if (largest <= 64)
					return null;
				// Shrinks by a quarter but not below 64 pixels. 512 becomes 384 (0.75), and 80
				// becomes max(64, 60) = 64 (0.8).
				final float scale = Math.max(64, largest * 3 / 4) / (float)largest;
				final Bitmap scaled = Bitmap.createScaledBitmap(image,
					Math.max(1, Math.round(image.getWidth() * scale)),
					Math.max(1, Math.round(image.getHeight() * scale)), true);
				// If scaling returns the same bitmap, nothing got smaller, so further loops could
				// not succeed.
				if (scaled == image)
					return null;
				image.recycle();
				image = scaled;
			}
		}
		finally
		{
			image.recycle();
		}
	}
}
