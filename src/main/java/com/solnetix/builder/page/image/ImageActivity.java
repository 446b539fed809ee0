/*
 * Obtains an image from the camera or the gallery, resizes it, adds it to the current app's image
 * library and returns where it was stored. The action of the launching intent either picks the
 * source directly or shows ImageMenuFragment, whose buttons call back through ImageSourceListener.
 * A camera shot is written to a temp file whose path is kept in mediaFilePath across the round
 * trip. A gallery pick is first resolved to a file path plus a temp target. Both paths meet in
 * processImage. A missing camera or gallery app finishes with result 1 or 2, a failed capture or
 * pick with 3, and a failed resize or library add only shows a toast.
 */
package com.solnetix.builder.page.image;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FontDownloadInfo;
import com.solnetix.builder.common.LibraryHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.lib.ImageResizer;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageActivity extends AppCompatActivity implements ImageSourceListener {

    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Weak, so the activity does not keep the menu fragment alive; null when the menu was never
     * shown.
     */
    private WeakReference<ImageMenuFragment> menuFragmentRef;
    /**
     * Absolute path of the temp file the camera app writes into. It is null until the file is
     * created on an I/O thread, and it is saved in onSaveInstanceState.
     */
    private String mediaFilePath;

    /**
     * Takes the source menu away once a choice is made. Committing a transaction after state is
     * saved throws IllegalStateException, so in that case the menu stays.
     */
    private void removeMenuFragment() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }

        if (menuFragmentRef != null && menuFragmentRef.get() != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(menuFragmentRef.get());
            transaction.commit();
        }
    }

    /**
     * Resizes the source image to fit within 1600 x 1600 off the main thread, adds the result to
     * the library of the current app, and on success finishes with its details. A null result from
     * the resizer and a refused library add both become errors, which are logged and shown as a
     * toast while the activity stays open.
     */
    private void processImage(final String sourceImagePath, final String targetImagePath) {
        disposables.add(Single.create(new SingleOnSubscribe<FontDownloadInfo>() {

                @Override
                public void subscribe(SingleEmitter<FontDownloadInfo> emitter) {
                    ImageActivity activity = ImageActivity.this;
                    AppSession appSession = AppSession.getInstance(activity);
                    String appId = appSession.getAppId();

                    FontDownloadInfo photo = ImageResizer.processImage(sourceImagePath, targetImagePath, 1600, 1600, false);
                    if (photo != null) {
                        boolean added = LibraryHelper.addLibraryImage(activity, appId, photo);
                        if (added) {
                            // The photo's folder is the app; see finishWithImage.
                            photo.folder = appId;
                            emitter.onSuccess(photo);
                        } else {
                            emitter.onError(new Throwable());
                        }
                    } else {
                        emitter.onError(new Throwable());
                    }
                }
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<FontDownloadInfo>() {
                    @Override
                    public void accept(FontDownloadInfo photo) {
                        finishWithImage(photo);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable th) {
                        Crashlytics.logException(th);
                        Toast.makeText(ImageActivity.this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
                    }
                })
        );
    }

    /**
     * Starts capture only when some app handles ACTION_IMAGE_CAPTURE; otherwise finishes with
     * result code 1.
     */
    private void launchCameraIntent() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final Context context = getApplicationContext();
        if (intent.resolveActivity(getPackageManager()) != null) {
            mediaFilePath = null;
            disposables.add(Single.create(new SingleOnSubscribe<Uri>() {
                    @Override
                    public void subscribe(SingleEmitter<Uri> emitter) throws IOException {
                        File movieFile = StringUtils.createTempImageFile(context, "jpg");
                        mediaFilePath = movieFile.getAbsolutePath();

                        // FileProvider.getUriForFile needs a provider declared with this
                        // authority. The camera app writes through the returned content URI, not
                        // the raw path.
                        String authority = getPackageName() + ".fileprovider";
                        Uri photoUri = FileProvider.getUriForFile(context, authority, movieFile);
                        emitter.onSuccess(photoUri);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Uri>() {
                        @Override
                        public void accept(Uri photoUri) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            // Request code 4 is handled by the camera branch of onActivityResult.
                            startActivityForResult(intent, 4);
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable th) {
                            // A failure here is only logged: no camera app is started and this
                            // activity stays open.
                            Crashlytics.logException(th);
                        }
                    })
            );
        } else {
            Toast.makeText(this, R.string.no_camera_app, Toast.LENGTH_SHORT).show();
            setResult(1);
            finish();
        }
    }

    /**
     * Opens the system image picker on external storage with request code 5, or finishes with
     * result code 2 when no app can handle it.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 5);
        } else {
            Toast.makeText(this, R.string.no_gallery_app, Toast.LENGTH_SHORT).show();
            setResult(2);
            finish();
        }
    }

    /**
     * Packs the folder, file name and pixel size from the processed photo into the result and
     * closes the activity.
     */
    private void finishWithImage(FontDownloadInfo photo) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_IMAGE_FOLDER", photo.folder);
        intent.putExtra("EXTRA_IMAGE_FILENAME", photo.fileName);
        intent.putExtra("EXTRA_IMAGE_WIDTH", photo.width);
        intent.putExtra("EXTRA_IMAGE_HEIGHT", photo.height);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Turns a gallery URI into a readable file path plus a fresh temp target, then hands both to
     * processImage. A null URI is ignored and the activity stays open.
     */
    private void handlePickedUri(final Uri uri) {
        if (uri == null) {
            return;
        }

        final Context context = getApplicationContext();
        disposables.add(Single.create(new SingleOnSubscribe<String[]>() {
                @Override
                public void subscribe(SingleEmitter<String[]> emitter) throws IOException {
                    // handle image URI
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Reads the file path from the DATA column; a null cursor becomes an error,
                    // which finishes with result code 3.
                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        String picturePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        cursor.close();

                        // Only a path ending in "png", in any letter case, keeps PNG; anything
                        // else, such as "a.webp", gets a .jpg target.
                        String fileExtension = (picturePath.toLowerCase().endsWith("png"))?"png":"jpg";

                        File movieFile = StringUtils.createTempImageFile(context, fileExtension);
                        String destImagePath = movieFile.getAbsolutePath();

                        emitter.onSuccess(new String[]{picturePath, destImagePath});
                    } else {
                        emitter.onError(new Exception());
                    }
                }
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String[]>() {
                    @Override
                    public void accept(String[] paths) {
                        processImage(paths[0], paths[1]);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable th) {
                        // Any failure while resolving the URI or creating the temp file finishes
                        // with result code 3.
                        Crashlytics.logException(th);
                        setResult(3);
                        finish();
                    }
                })
        );
    }

    @Override
    public void onGalleryRequested() {
        // Without READ_EXTERNAL_STORAGE the permission is requested with code 5, and
        // onRequestPermissionsResult opens the picker once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
        } else {
            removeMenuFragment();
            launchGalleryIntent();
        }
    }

    @Override
    public void onCameraRequested() {
        removeMenuFragment();
        launchCameraIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // 4 is the camera capture and 5 the gallery pick.
        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    // The camera wrote into mediaFilePath, so that file is the source; null is
                    // passed as the target path.
                    processImage(mediaFilePath, null);
                } else if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // Any other result code deletes the temp file before finishing with code 3.
                    StringUtils.deleteFile(mediaFilePath);
                    mediaFilePath = null;

                    setResult(3);
                    finish();
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    // RESULT_OK without an intent leaves the activity open.
                    if (resultIntent != null) {
                        Uri selectedImagePath = resultIntent.getData();
                        handlePickedUri(selectedImagePath);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    setResult(3);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // Restores the camera temp path, so a result that arrives after the activity was recreated
        // can still find the photo.
        if (savedInstanceState != null) {
            mediaFilePath = savedInstanceState.getString("MEDIA_FILE");
        }
        String action = getIntent().getAction();
        // With no action nothing is launched and no menu is shown.
        if (action == null) {
            return;
        }

        // "IMAGE_CAPTURE" and "IMAGE_GALLERY" skip the menu; any other action shows
        // ImageMenuFragment in R.id.container.
        switch (action) {
            case "IMAGE_CAPTURE":
                onCameraRequested();
                break;
            case "IMAGE_GALLERY":
                onGalleryRequested();
                break;
            default:
                FragmentManager manager = getSupportFragmentManager();

                // show menu options
                ImageMenuFragment fragment = new ImageMenuFragment();
                menuFragmentRef = new WeakReference<>(fragment);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.commit();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending file, query and resize work so none of it finishes into a destroyed
        // activity.
        disposables.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both an empty result and a denial only show a toast and keep the activity open.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // If request is cancelled, the result arrays are empty.
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only code 5, the gallery permission, has a follow-up.
        switch (requestCode){
            case 5:
                launchGalleryIntent();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Written before super so mediaFilePath survives recreation while the camera app is in
        // front.
        state.putString("MEDIA_FILE", mediaFilePath);
        super.onSaveInstanceState(state);
    }
}
