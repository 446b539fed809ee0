/*
 * Shows page images, static asset images and SVG icons in ImageViews. Remote images are fetched
 * through the session's S3Uploader into the app's external Pictures folder and reused from there
 * on later calls. Work runs on RxJava io or computation threads, and results are delivered on the
 * main thread. The target view is held through a WeakReference, so a view that has been collected
 * is simply skipped. Each public loader returns the subscription Disposable, or null for an empty
 * file name, so callers can cancel pending work. Bucket names are read once from string resources
 * and kept in static fields.
 */
package com.solnetix.builder.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.solnetix.builder.AppSession;
import com.solnetix.builder.lib.S3Uploader;
import com.solnetix.builder.lib.glide.BitmapHeightTransformation;
import com.solnetix.builder.lib.glide.GlideUtil;
import com.solnetix.builder.lib.glide.ImageRequestBuilder;
import com.solnetix.wb.R;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoader {

    private static String bucket;
    private static String staticBucket;

    /**
     * Bucket names are read from resources on first use and reused afterwards.
     */
    private static String getBucket(Context context) {
        if (bucket == null) {
            bucket = context.getResources().getString(R.string.AWS_S3_BUCKET);
        }
        return bucket;
    }

    private static String getStaticBucket(Context context) {
        if (staticBucket == null) {
            staticBucket = context.getResources().getString(R.string.AWS_S3_BUCKET_STATIC);
        }
        return staticBucket;
    }

    /**
     * Emits the local file for fileName. The local copy is found by file name alone, while bucket
     * and key only say where to download it from.
     */
    private static Single<File> downloadFile(Context context, String fileName, String bucket, String key) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<File>() {
            @Override
            public void subscribe(SingleEmitter<File> em) {
                File file = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
                // An existing file is emitted at once, without checking whether it matches what is
                // stored remotely.
                if (file.exists()) {
                    em.onSuccess(file);
                }
                else {
                    AppSession appSession = AppSession.getInstance(appContext);
                    S3Uploader cache = appSession.uploader;
                    String mediaBucket = bucket;
                    // The transfer writes straight into the target file in the Pictures folder.
                    // Only TransferState.COMPLETED emits it.
                    TransferObserver observer = cache.download(appContext, mediaBucket, key, file);
                    observer.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            if (state == TransferState.COMPLETED) {
                                em.onSuccess(file);
                            }
                        }
                        @Override
                        public void onProgressChanged(int id, long current, long total) {
                        }
                        @Override
                        public void onError(int id, Exception ex) {
                            Crashlytics.logException(ex);
                            Log.e("IMAGE DOWNLOAD", "ERROR FILE: " + file.getName());
                        }
                    });
                }
            }
        });
    }

    private static Disposable loadRemoteImage(Context context, String pageId, String fileName, ImageView imageView, String scaleMode) {
        final WeakReference imageViewRef = new WeakReference(imageView);
        // Media images live in the main bucket under the key pageId/fileName, for example
        // "p1/photo.jpg". The download runs on the io scheduler and the result is shown on the
        // main thread.
        return downloadFile(context, fileName, getBucket(context), pageId + "/" + fileName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<File>() {
            @Override
            public void accept(File f) {
                ImageView imgView = (ImageView) imageViewRef.get();
                if (imgView != null) {
                    showImageWithMode(context, f, imgView, scaleMode);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                Crashlytics.logException(t);
            }
        });
    }

    private static void showFileInView(Context context, File f, ImageView imageView, ImageView.ScaleType scaleType) {
        // Nothing is loaded when the view is gone or when StringUtils.isDestroyed reports the
        // context. That stops Glide from being started on a finished screen.
        if (imageView == null || StringUtils.isDestroyed(context)) {
            return;
        }
        ImageRequestBuilder<Drawable> builder = GlideUtil.withContext(context).load(f);
        // Only CENTER_CROP, FIT_CENTER and CENTER_INSIDE get a Glide transform. A null or other
        // scale type loads the file unchanged.
        if (scaleType != null) {
            if (scaleType.equals(ImageView.ScaleType.CENTER_CROP)) {
                builder.centerCrop();
            }
            else if (scaleType.equals(ImageView.ScaleType.FIT_CENTER)) {
                builder.fitCenter();
            }
            else if (scaleType.equals(ImageView.ScaleType.CENTER_INSIDE)) {
                builder.centerInside();
            }
        }
        builder.into(imageView);
    }

    /**
     * Maps the page's scaleMode to how the image is drawn, and every mode is limited through
     * BitmapHeightTransformation with the screen height in pixels.
     */
    private static void showImageWithMode(Context context, File f, ImageView imageView, String scaleMode) {
        if (imageView == null || StringUtils.isDestroyed(context)) {
            return;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int displayHeight = displayMetrics.heightPixels;
        ImageRequestBuilder<Drawable> builder = GlideUtil.withContext(context).load(f);
        // Null, empty and "COVER" all crop to fill. The background is cleared so a tiled image
        // from an earlier REPEAT does not show behind it.
        if (StringUtils.isEmpty(scaleMode) || scaleMode.equals("COVER")) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackground(null);
            builder.transform(new BitmapHeightTransformation(displayHeight)).into(imageView);
        }
        else if (scaleMode.equals("CONTAIN")) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackground(null);
            builder.transform(new BitmapHeightTransformation(displayHeight)).into(imageView);
        }
        else if (scaleMode.equals("REPEAT")) {
            // For REPEAT the image becomes the view's tiled background rather than its content. A
            // drawable that is not a BitmapDrawable is ignored.
            builder.transform(new BitmapHeightTransformation(displayHeight)).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition transition) {
                    if (resource instanceof BitmapDrawable) {
                        BitmapDrawable background = (BitmapDrawable) resource;
                        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        imageView.setBackground(background);
                    }
                }
            });
        }
    }

    /**
     * Render an SVG icon into a bitmap
     * @param context app context
     * @param info icon key, SVG source and bitmap size
     * @return Observable
     */
    private static Single<ImageLoader.SvgBitmap> renderSvg(Context context, FontDownloadInfo info) {
        final Context appContext = context.getApplicationContext();
        Single<ImageLoader.SvgBitmap> svgRender = Single.create(new SingleOnSubscribe<ImageLoader.SvgBitmap>() {
            @Override
            public void subscribe(SingleEmitter<ImageLoader.SvgBitmap> em) throws SVGParseException {
                // fileName holds the icon key, fileHash the SVG source or path, and width and
                // height the bitmap size in pixels.
                String key = info.fileName;
                String fileName = info.fileHash;
                // The bitmap size is exactly info.width by info.height pixels, and both must be
                // above zero for createBitmap to succeed.
                Bitmap bitmap = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                if (key.equals("iconSvgPath")) {
                    // For "iconSvgPath" the hash names a file under assets svg/md/, and its text
                    // replaces fileName. Otherwise fileName already holds the SVG text.
                    fileName = StringUtils.readAsset(appContext, "svg/md/" + fileName);
                }
                SVG svgImage = SVG.getFromString(fileName);
                // Setting width and height to 100% makes the SVG scale to the whole canvas,
                // whatever size it declares.
                svgImage.setDocumentWidth("100%");
                svgImage.setDocumentHeight("100%");
                svgImage.renderToCanvas(canvas);
                // The path field receives the SVG text that was rendered, not the asset path.
                ImageLoader.SvgBitmap svgBitmap = new ImageLoader.SvgBitmap(bitmap, fileName);
                em.onSuccess(svgBitmap);
            }
        });
        return svgRender;
    }

    public static Disposable loadImage(Context context, String pageId, String fileName, String fileHash, ImageView imageView) {
        // Uses a 48 by 48 dp box with centre crop.
        return loadImageSized(context, pageId, fileName, fileHash, imageView, 48, 48, ImageView.ScaleType.CENTER_CROP);
    }

    public static Disposable loadImageSized(Context context, String pageId, String fileName, String fileHash, ImageView imageView, int widthDp, int heightDp, ImageView.ScaleType scaleType) {
        // A null or empty name starts no work and returns null, so callers must allow a null
        // Disposable.
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        final WeakReference imageViewRef = new WeakReference(imageView);
        if (fileName.equals("iconSvgPath") || fileName.equals("iconSvg")) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            // Sizes are turned from dp into pixels with the screen density and truncated, for
            // example 48 dp at density 2.0 gives 96 pixels.
            FontDownloadInfo downloadInfo = new FontDownloadInfo(null, fileName, fileHash, (int) (widthDp * density), (int) (heightDp * density));
            return renderSvg(context, downloadInfo).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Consumer<ImageLoader.SvgBitmap>() {
                        @Override
                        public void accept(ImageLoader.SvgBitmap bmp) {
                            if (bmp != null && bmp.bitmap != null) {
                                ImageView imgView = (ImageView) imageViewRef.get();
                                if (imgView != null) {
                                    imgView.setImageBitmap(bmp.bitmap);
                                    // The view is tagged under R.id.svg with the SVG text it
                                    // shows.
                                    imgView.setTag(R.id.svg, bmp.path);
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) {
                            Crashlytics.logException(t);
                        }
                    });
        }
        else if (fileName.startsWith("asset:")) {
            // "asset:" is six characters, so "asset:logo.png" becomes "img/logo.png". That string
            // serves as both the local file name and the key in the static bucket.
            String fName = "img/" + fileName.substring(6);
            return downloadFile(context, fName, getStaticBucket(context), fName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<File>() {
                @Override
                public void accept(File f) {
                    ImageView imgView = (ImageView) imageViewRef.get();
                    if (imgView != null) {
                        showFileInView(context, f, imgView, scaleType);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {
                    Crashlytics.logException(t);
                }
            });
        }
        else {
            // Any other name is a page media file, fetched from the main bucket under
            // pageId/fileName.
            return downloadFile(context, fileName, getBucket(context), pageId + "/" + fileName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<File>() {
                @Override
                public void accept(File f) {
                    ImageView imgView = (ImageView) imageViewRef.get();
                    if (imgView != null) {
                        showFileInView(context, f, imgView, scaleType);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {
                    Crashlytics.logException(t);
                }
            });
        }
    }

    public static Disposable loadFileImage(Context context, String pageId, String fileName, ImageView imageView, String scaleMode) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        else {
            // Unlike loadImageSized, this path has no SVG or asset handling and uses the page
            // scale modes COVER, CONTAIN and REPEAT.
            return loadRemoteImage(context, pageId, fileName, imageView, scaleMode);
        }
    }

    public static Disposable loadInto(Context context, String pageId, String fileName, ImageView imageView) {
        // Uses a 56 by 56 dp box and no scale type, so Glide applies no transform. With no hash
        // passed, only "iconSvgPath" and plain file names are supported.
        return loadImageSized(context, pageId, fileName, null, imageView, 56, 56, null);
    }

    /**
     * Pairs a rendered bitmap with the SVG text it came from, so both reach the main-thread
     * consumer in one emission.
     */
    private static class SvgBitmap {

        final Bitmap bitmap;
        public final String path;

        SvgBitmap(Bitmap bitmap, String path) {
            this.bitmap = bitmap;
            this.path = path;
        }

    }

}
