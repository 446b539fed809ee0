/*
 * Plays the phone's camera, gallery and media store for the image tests. install registers all
 * three and must run before a test opens ImageActivity. takePhoto and pickPhoto then write a real
 * JPEG with writeJpeg and build the result intent, and answer delivers it to the activity that
 * asked. The gallery's uris carry a 1-based position in MediaProvider.files, a static list that
 * pickPhoto fills and that is cleared each time the provider is set up.
 */
package com.solnetix.builder.page.image;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.solnetix.builder.AppTest;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's camera and gallery apps: it makes their intents resolvable, and
 * answers them as they would, with a real small image file the test makes.
 */
public final class SystemPictures {

    private SystemPictures() {
    }

    /**
     * Registers a camera app and a gallery app (with the media store they read). Robolectric gives
     * each test new app folders, so the folders FileProvider and Glide keep for the process are
     * dropped first.
     */
    public static void install(Context context) {
        // sCache is a private static map, so it is reached by reflection; once it is empty,
        // FileProvider reads its paths again for this test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Glide.tearDown();
        addCamera(context);
        // The gallery is registered for ACTION_PICK on the external images uri, the request that
        // pickPhoto in PictureTest awaits.
        AppTest.installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "gallery");
        // Setting up the provider calls onCreate, which empties the static file list an earlier
        // test left behind.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Installs the camera app. */
    public static void addCamera(Context context) {
        AppTest.installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
    }

    /** Removes the camera app, as on a phone without one. */
    public static void removeCamera(Context context) {
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
    }

    /** Writes a JPEG of the given size with Bitmap.compress. */
    public static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The stream is closed here, so callers hand over a fresh stream and must not use it
        // afterwards.
        out.close();
    }

    /**
     * The camera app: writes the photo to the file behind the EXTRA_OUTPUT uri it was given (the
     * app's FileProvider uri ends in the file's name in the pictures folder). It is written
     * directly because Robolectric on Java 17 can't close a ParcelFileDescriptor without opening
     * java.io to it.
     */
    public static Intent takePhoto(Context context, Intent cameraIntent, int width, int height) throws Exception {
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the uri's last segment is used, so the file lands in the pictures folder whatever
        // path comes before it.
        String name = output.getLastPathSegment();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        writeJpeg(new FileOutputStream(new File(dir, name)), width, height);
        // The result carries no data: the photo exists only as the file.
        return new Intent();
    }

    /** The gallery app: a photo stored on the phone, returned as its media store uri. */
    public static Intent pickPhoto(File dir, String name, int width, int height) throws Exception {
        File photo = new File(dir, name);
        writeJpeg(new FileOutputStream(photo), width, height);
        // Adding the path gives the photo the next position; with one photo stored the uri ends in
        // 1 and query reads index 0.
        MediaProvider.files.add(photo.getAbsolutePath());
        return new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(MediaProvider.files.size())));
    }

    /**
     * Answers the request made last (camera, gallery or any other screen; Robolectric keeps one
     * list for all activities) with the given result, delivered to the activity as Android does.
     */
    public static void answer(Activity activity, int resultCode, Intent data) {
        // getNext takes the request off Robolectric's list, so the next answer sees a different
        // request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    /** The gallery app: a uri of a photo the media store no longer has. */
    public static Intent pickRemoved() {
        // Unless 999 photos were stored, query finds no entry at index 998 and returns null.
        return new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999"));
    }

    /** The media store: answers the DATA column of the photos pickPhoto stored (none for others). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so pickPhoto can fill it without a provider instance; every instance shares it
         * and onCreate clears it.
         */
        static final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            files.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri's last segment is a 1-based position; for example, a uri ending in 3 reads
            // files.get(2).
            int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
            // A position past the list gets a null cursor rather than an empty one.
            if (index >= files.size()) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{files.get(index)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
