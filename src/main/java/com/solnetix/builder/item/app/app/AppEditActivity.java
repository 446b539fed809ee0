/*
 * Lets the user edit one stored website record. It loads the record's JSON data and sync state by
 * id on an IO thread, then binds the name, the logo, ten palette swatches and a delete or
 * unpublish option to the views. Name, advanced settings, style, logo, palette scheme and copying
 * are handled by child activities started with startActivityForResult. Each returned edit is
 * merged into the JSON by AppJsonHelper and written by FontTaskFactory on an IO thread. The
 * activity then sets RESULT_OK and reloads the record, so the views show what was stored. All
 * subscriptions share one CompositeDisposable, which is cleared in onDestroy.
 */
package com.solnetix.builder.item.app.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.ColorPalettes;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.builder.sync.PageSyncFacade;
import com.solnetix.builder.item.tools.ToolCopyAppActivity;
import com.solnetix.builder.page.image.ImageActivity;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to edit a website.
 */
public class AppEditActivity extends AppCompatActivity {

    // request codes
    private static final int REQUEST_NEW_NAME = 15;
    private static final int REQUEST_NEW_ADV = 16;
    private static final int REQUEST_PALETTE = 36;
    private static final int REQUEST_NEW_STYLE = 21;
    private static final int REQUEST_NEW_LOGO = 30;
    private static final int REQUEST_COPY_APP = 32;

    /**
     * Parsed record data; it stays null until the first successful bindApp, and every click
     * handler and save method that reads it returns early while it is null.
     */
    private JSONObject appData = null;
    private String appId;
    /**
     * Copied from the record's sync_state column. Values 0 to 3 select the delete or unpublish
     * labels and dialog, and any other value, including this initial -1, hides the option.
     */
    private int siteStatus = -1;
    // subscriptions, disposed in onDestroy
    private CompositeDisposable disposables = new CompositeDisposable();

    private ViewGroup contentView;
    private ProgressBar progressBar;
    private ViewGroup deleteWebContainer;
    private TextView deleteWebText;

    private ImageView iconView;
    private ImageView primaryColor1;
    private ImageView primaryColor2;
    private ImageView primaryColor3;
    private ImageView primaryColor4;
    private ImageView primaryColor5;
    private ImageView secondaryColor1;
    private ImageView secondaryColor2;
    private ImageView secondaryColor3;
    private ImageView secondaryColor4;
    private ImageView secondaryColor5;


    // Utils

    /**
     * Bind values to views
     */
    private void bindApp(SyncedRecord record) {
        try {
            // If parsing throws, the catch below skips every binding step and the content view
            // stays hidden, but the spinner is still turned off.
            appData = new JSONObject(record.data);
            siteStatus = record.syncState;

            // name
            ((TextView) findViewById(R.id.txtName)).setText(appData.optString("name"));

            // logo
            final String iconFolder = appData.optString("iconFolder");
            // The icon name is captured at bind time. Each reload calls bindApp again and installs
            // a new listener, so the popup decision follows the latest stored icon.
            final String icon = appData.optString("icon");
            loadIcon(iconFolder, icon);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // With a logo present, a popup offers replace or delete; with no logo, the
                    // image picker opens directly.
                    if (!StringUtils.isEmpty(icon)) {
                        PopupMenu popup = new PopupMenu(view.getContext(), view);
                        popup.inflate(R.menu.menu_app_logo);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int itemId = item.getItemId();
                                if (itemId == R.id.action_replace_logo) {
                                    pickLogo();
                                    return true;
                                } else if (itemId == R.id.action_delete_logo) {
                                    // Passes a null folder and a null name to saveLogo, which
                                    // shows the grey placeholder and writes them through
                                    // putIconFields.
                                    saveLogo(null, null);
                                    return true;
                                }
                                return false;
                            }
                        });
                        popup.show();
                    } else {
                        pickLogo();
                    }
                }
            });

            // colors
            bindColor(primaryColor1, appData, "paletteP1");
            bindColor(primaryColor2, appData, "paletteP2");
            bindColor(primaryColor3, appData, "paletteP3");
            bindColor(primaryColor4, appData, "paletteP4");
            bindColor(primaryColor5, appData, "paletteP5");
            bindColor(secondaryColor1, appData, "paletteS1");
            bindColor(secondaryColor2, appData, "paletteS2");
            bindColor(secondaryColor3, appData, "paletteS3");
            bindColor(secondaryColor4, appData, "paletteS4");
            bindColor(secondaryColor5, appData, "paletteS5");

            // delete button
            updateDeleteButton();

            // The content view, hidden in onCreate, becomes visible only after the JSON parsed
            // without error.
            contentView.setVisibility(View.VISIBLE);

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        // Runs on both the success and parse-failure paths, so the spinner turned on by reload or
        // a save is stopped either way.
        progressBar.setVisibility(View.GONE);
    }

    private void openPaletteChooser() {
        startActivityForResult(new Intent(this, PaletteActivity.class), REQUEST_PALETTE);
    }

    /**
     * Deletes or unpublishes the website and handles the resulting status
     */
    private void deleteWebsite() {
        progressBar.setVisibility(View.VISIBLE);

        final Context context = getApplicationContext();
        disposables.add(Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                // deleteApp runs as a blocking call on the IO scheduler and its integer status is
                // delivered to the main-thread handler below.
                e.onSuccess(PageSyncFacade.deleteApp(context, appId));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer status) {

                // Status values as handled here: 2 shows a permission toast and stays; 3 means the
                // record is gone, so the result is RESULT_FIRST_USER and the screen finishes; 4
                // means unpublished but still present, so it reloads to show the new state;
                // anything else shows a server error toast.
                switch (status) {
                    case 2:
                        AnalyticsEvents.logDeleteError(AppEditActivity.this, "permission_denied");

                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(AppEditActivity.this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        AnalyticsEvents.logDeleted(AppEditActivity.this);

                        progressBar.setVisibility(View.GONE);

                        setResultDeleted();
                        finish();
                        break;
                    case 4:
                        AnalyticsEvents.logUnpublished(AppEditActivity.this);

                        finishSaveAndReload();
                        break;
                    default:
                        // error
                        AnalyticsEvents.logDeleteError(AppEditActivity.this, "error");
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(AppEditActivity.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // A thrown error is only logged here; no toast or status branch runs.
                Crashlytics.logException(throwable);
            }
        }));
    }

    /**
     * The tag holds the hex string of the swatch's chosen color, or null when the swatch is unset;
     * savePalette sends these values, so an unset swatch is passed as null.
     */
    private String getColorTag(ImageView colorView) {
        if (colorView.getTag() != null) {
            return (String) colorView.getTag();
        } else {
            return null;
        }
    }

    /**
     * Opens the color picker preset to the swatch's current color, or white when the swatch has no
     * tag.
     */
    private void pickColor(final ImageView colorView) {
        int color;

        if (colorView.getTag() != null) {
            String tColor = (String) colorView.getTag();
            // The tag is always a string from StringUtils.colorToHex, so parseColor reads back
            // what applyColor stored.
            color = Color.parseColor(tColor);
        } else {
            color = Color.WHITE;
        }

        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
        // Presets are off and the alpha slider is on, so a chosen color can carry transparency
        // into the stored hex string.
        builder.setAllowPresets(false);
        builder.setDialogTitle(R.string.select_color);
        builder.setDialogType(0);
        builder.setShowAlphaSlider(true);
        builder.setColor(color);
        final ColorPickerDialog colorPickerDialog = builder.create();

        colorPickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int dialogId, int color) {
                // savePalette reads the tags of all ten swatches, not only this one, so every pick
                // writes the full palette.
                applyColor(colorView, color);
                savePalette();
            }

            @Override
            public void onDialogDismissed(int dialogId) {
            }
        });
        // Retains the dialog fragment across configuration changes, so it is not lost when the
        // activity is recreated.
        colorPickerDialog.setRetainInstance(true);
        colorPickerDialog.show(getSupportFragmentManager(), "color-picker-dialog");
    }

    /**
     * Shared tail of each successful save and of the unpublish branch: hide the spinner, mark the
     * result OK for the caller, then reload from storage. reload shows the spinner again until
     * bindApp hides it.
     */
    private void finishSaveAndReload() {
        progressBar.setVisibility(View.GONE);
        setResultOk();
        reload();
    }

    /**
     * lang and code come straight from the extras and may be null; the merged JSON is written, and
     * appData is refreshed only when the reload binds the stored record.
     */
    private void saveAdv(String lang, String code) {
        if (appData == null) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        String newAdvData = AppJsonHelper.putLangCode(appData, lang, code);

        disposables.add(FontTaskFactory.updateAppData(this, appId, newAdvData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {

                        AnalyticsEvents.logEdit(AppEditActivity.this, "adv");
                        finishSaveAndReload();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                }));
    }

    private void saveLogo(String iconFolder, String icon) {
        if (appData == null) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // Shows the new logo, or the grey placeholder for null, before the write finishes.
        loadIcon(iconFolder, icon);

        final String newIconData = AppJsonHelper.putIconFields(appData, iconFolder, icon);

        disposables.add(FontTaskFactory.updateAppData(this, appId, newIconData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {

                        AnalyticsEvents.logEdit(AppEditActivity.this, "logo");
                        finishSaveAndReload();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                }));
    }

    /**
     * An empty name is ignored without feedback; onActivityResult also checks this before calling.
     */
    private void saveName(String name, String description) {
        if (appData == null) {
            return;
        }

        if (StringUtils.isEmpty(name)) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        final String newRecordData = AppJsonHelper.putNameDescription(appData, name, description);

        // Flags start at 0. Shared is always set, and archived is added only when the description
        // contains "#template". For example, "Shop #template demo" sets both, while an empty
        // description sets only shared.
        PageFlags flags = new PageFlags(0);
        flags.setShared(true);
        if (!StringUtils.isEmpty(description) && description.contains("#template")) {
            flags.setArchived(true);
        }

        disposables.add(FontTaskFactory.updateAppDataWithFlags(this, appId, newRecordData, flags.getFlags())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {

                        AnalyticsEvents.logEdit(AppEditActivity.this, "name");
                        finishSaveAndReload();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                }));
    }

    private void savePalette() {
        if (appData == null) {
            return;
        }

        // Null tags from unset swatches are passed through to putPalette unchanged.
        progressBar.setVisibility(View.VISIBLE);

        final String newPaletteData = AppJsonHelper.putPalette(
                appData,
                getColorTag(primaryColor1),
                getColorTag(primaryColor2),
                getColorTag(primaryColor3),
                getColorTag(primaryColor4),
                getColorTag(primaryColor5),
                getColorTag(secondaryColor1),
                getColorTag(secondaryColor2),
                getColorTag(secondaryColor3),
                getColorTag(secondaryColor4),
                getColorTag(secondaryColor5)
        );

        disposables.add(FontTaskFactory.updateAppData(this, appId, newPaletteData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {

                        AnalyticsEvents.logEdit(AppEditActivity.this, "palette");
                        finishSaveAndReload();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                }));
    }

    /**
     * Writes nothing itself. It records the event, marks the result OK and re-reads the record
     * after the style screen returns.
     */
    private void saveStyle() {
        AnalyticsEvents.logEdit(AppEditActivity.this, "style");
        setResultOk();
        reload();
    }

    /**
     * Three distinct results let the caller tell edits apart: RESULT_OK for an edit,
     * RESULT_FIRST_USER for a deletion and RESULT_FIRST_USER + 1 after a copy.
     */
    private void setResultOk() {
        setResult(RESULT_OK);
    }

    private void setResultUnpublished() {
        setResult(RESULT_FIRST_USER + 1);
    }

    private void setResultDeleted() {
        setResult(RESULT_FIRST_USER);
    }

    /**
     * A value of 0 is treated as unset: the swatch shows white and its tag is cleared. A fully
     * transparent black (0x00000000) picked with the alpha slider therefore also clears the entry.
     * Any other value stores its hex string as the tag.
     */
    private void applyColor(ImageView colorView, int color) {
        int colorrgb;

        if (color != 0) {
            colorrgb = color;
            colorView.setTag(StringUtils.colorToHex(color));
        } else {
            colorrgb = Color.WHITE;
            colorView.setTag(null);
        }

        // The cast requires the swatch background to be a LayerDrawable containing a
        // widget_color_id layer; MULTIPLY tints only that layer with the color.
        Drawable imgDrawable = colorView.getBackground();
        ((LayerDrawable) imgDrawable).findDrawableByLayerId(R.id.widget_color_id).setColorFilter(colorrgb, PorterDuff.Mode.MULTIPLY);
    }

    private void bindColor(ImageView colorView, JSONObject appData, String key) {
        int color;

        // A missing key yields 0, so applyColor shows white and leaves the tag null. A present key
        // is parsed from its stored color string.
        if (appData.has(key)) {
            color = Color.parseColor(appData.optString(key));
        } else {
            color = 0;
        }
        applyColor(colorView, color);
    }

    private void updateDeleteButton() {
        // Status 1 gets the delete-local label, and 0, 2 and 3 get the unpublish label; any other
        // value hides the container.
        if (siteStatus == 1 || siteStatus == 0 || siteStatus == 2 || siteStatus == 3) {
            if (siteStatus == 1) {
                deleteWebText.setText(R.string.delete_local_website);
            } else {
                deleteWebText.setText(R.string.unpublish_website);
            }

            deleteWebContainer.setVisibility(View.VISIBLE);
        } else {
            deleteWebContainer.setVisibility(View.GONE);
        }
    }

    private void loadIcon(String iconFolder, String icon) {

        // gray default logo picture
        iconView.setImageResource(R.drawable.ic_image_grey600_48dp);

        // load from a file
        if (icon != null && !icon.isEmpty()) {
            Disposable imgLoader = ImageLoader.loadInto(this, iconFolder, icon, iconView);
            // Only a non-null loader is added to the disposables, so onDestroy cancels a pending
            // image load.
            if (imgLoader != null) {
                disposables.add(imgLoader);
            }
        }
    }


    private void pickLogo() {
        Intent imageIntent = new Intent(AppEditActivity.this, ImageActivity.class);
        // The result returns as REQUEST_NEW_LOGO with EXTRA_IMAGE_FOLDER and EXTRA_IMAGE_FILENAME
        // extras, which onActivityResult passes to saveLogo.
        imageIntent.setAction("IMAGE_MENU");
        startActivityForResult(imageIntent, REQUEST_NEW_LOGO);
    }

    private void loadAppRecord(final String appId) {
        final Context context = getApplicationContext();
        disposables.add(Single.create(new SingleOnSubscribe<SyncedRecord>() {
            @Override
            public void subscribe(SingleEmitter<SyncedRecord> e) {
                // Runs on the IO scheduler and reads only the first row's data and sync_state
                // columns.
                Cursor cur = PageTable.queryById(context, appId);
                boolean found = false;
                try {
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();

                        String sData = cur.getString(cur.getColumnIndex("data"));
                        int syncState = cur.getInt(cur.getColumnIndex("sync_state"));
                        e.onSuccess(new SyncedRecord(syncState, sData));
                        found = true;
                    }
                } finally {
                    // The cursor is closed in finally, before any error is emitted.
                    if (cur != null) {
                        cur.close();
                    }
                }
                // No matching row emits an error, which the main-thread handler turns into a "not
                // found" toast and closes the screen.
                if (!found) {
                    e.onError(new Exception());
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<SyncedRecord>() {
            @Override
            public void accept(SyncedRecord element) {
                bindApp(element);
            }
        }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Crashlytics.logException(throwable);
                        Toast.makeText(AppEditActivity.this, R.string.website_not_found, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
        ));
    }

    /**
     * Reload DB content
     */
    private void reload() {
        // The spinner turned on here is turned off at the end of bindApp.
        progressBar.setVisibility(View.VISIBLE);
        loadAppRecord(appId);
    }


    // Activity

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch acts only on RESULT_OK, because only then does the child screen set the
        // extras read here.
        switch (requestCode) {
            case REQUEST_NEW_NAME:
                if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra("name");
                    if (!StringUtils.isEmpty(name)) {

                        saveName(name, data.getStringExtra("description"));
                    }
                }
                break;

            case REQUEST_NEW_ADV:
                if (resultCode == RESULT_OK) {
                    saveAdv(data.getStringExtra("lang"), data.getStringExtra("code"));
                }
                break;

            case REQUEST_NEW_LOGO:
                if (resultCode == RESULT_OK) {
                    saveLogo(data.getStringExtra("EXTRA_IMAGE_FOLDER"), data.getStringExtra("EXTRA_IMAGE_FILENAME"));
                }
                break;

            case REQUEST_PALETTE:
                if (resultCode == RESULT_OK) {
                    // A -1 default means no palette was chosen. Indexes 0 to 4 fill the primary
                    // swatches and 5 to 9 the secondary ones, then a single savePalette writes all
                    // ten.
                    int colorSetIdx = data.getIntExtra("EXTRA_IDX_PALETTE", -1);
                    if (colorSetIdx != -1) {
                        applyColor(primaryColor1, ColorPalettes.getColor(colorSetIdx, 0));
                        applyColor(primaryColor2, ColorPalettes.getColor(colorSetIdx, 1));
                        applyColor(primaryColor3, ColorPalettes.getColor(colorSetIdx, 2));
                        applyColor(primaryColor4, ColorPalettes.getColor(colorSetIdx, 3));
                        applyColor(primaryColor5, ColorPalettes.getColor(colorSetIdx, 4));
                        applyColor(secondaryColor1, ColorPalettes.getColor(colorSetIdx, 5));
                        applyColor(secondaryColor2, ColorPalettes.getColor(colorSetIdx, 6));
                        applyColor(secondaryColor3, ColorPalettes.getColor(colorSetIdx, 7));
                        applyColor(secondaryColor4, ColorPalettes.getColor(colorSetIdx, 8));
                        applyColor(secondaryColor5, ColorPalettes.getColor(colorSetIdx, 9));

                        savePalette();
                    }
                }
                break;

            case REQUEST_NEW_STYLE:
                if (resultCode == RESULT_OK) {
                    saveStyle();
                }
                break;

            case REQUEST_COPY_APP:
                if (resultCode == RESULT_OK) {
                    // After a copy, the screen closes with RESULT_FIRST_USER + 1 and does not
                    // reload.
                    setResultUnpublished();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_edit);

        // Every load, save and delete below uses this id.
        appId = getIntent().getStringExtra("EXTRA_APP_ID");

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_page);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentView = (ViewGroup) findViewById(R.id.divContent);
        // Stays hidden until bindApp parses the record, so no stale or empty fields show.
        contentView.setVisibility(View.GONE);
        iconView = (ImageView) findViewById(R.id.imgIcon);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Name
        ((ViewGroup) findViewById(R.id.divName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps until the first load has set appData.
                if (appData == null) {
                    return;
                }

                Intent intent = new Intent(AppEditActivity.this, AppEditNameActivity.class);
                intent.putExtra("name", appData.optString("name"));
                intent.putExtra("description", appData.optString("description"));
                startActivityForResult(intent, REQUEST_NEW_NAME);
            }
        });

        // Style
        ((ViewGroup) findViewById(R.id.divStyle)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appData == null) {
                    return;
                }

                Intent intent = new Intent(AppEditActivity.this, AppEditStyleActivity.class);
                intent.putExtra("EXTRA_APP_ID", appId);
                // The style screen receives both the id and the full current JSON.
                intent.putExtra("EXTRA_ITEM_DATA", appData.toString());
                startActivityForResult(intent, REQUEST_NEW_STYLE);
            }
        });

        // Adv
        ((ViewGroup) findViewById(R.id.divAdv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appData == null) {
                    return;
                }

                Intent intent = new Intent(AppEditActivity.this, AppEditAdvActivity.class);
                intent.putExtra("lang", appData.optString("lang"));
                intent.putExtra("code", appData.optString("code"));
                startActivityForResult(intent, REQUEST_NEW_ADV);
            }
        });

        //copy
        ((ViewGroup) findViewById(R.id.divCopy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs no loaded data, so unlike the other rows it has no appData guard.
                Intent intent = new Intent(view.getContext(), ToolCopyAppActivity.class);
                AppEditActivity.this.startActivityForResult(intent, REQUEST_COPY_APP);
            }
        });

        // Delete
        deleteWebContainer = (ViewGroup) findViewById(R.id.divDelWeb);
        deleteWebContainer.setVisibility(View.GONE);
        deleteWebContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final int strUnpublishWarning;
                final int strUnpublish;
                // Dialog text is chosen by siteStatus. Any other value, such as -1 before a load,
                // returns without a dialog. The positive button runs deleteWebsite, and the
                // negative button only closes.
                switch (siteStatus) {
                    case 1:
                        strUnpublishWarning = R.string.delete_website_warning;
                        strUnpublish = R.string.delete_website;
                        break;
                    case 2:
                    case 3:
                        strUnpublishWarning = R.string.unpublish_website_warning;
                        strUnpublish = R.string.unpublish;
                        break;
                    case 0:
                        strUnpublishWarning = R.string.unpublish_website_warning;
                        strUnpublish = R.string.unpublish;
                        break;
                    default:
                        // invalid option
                        return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AppEditActivity.this);
                AlertDialog dialog = builder.create();
                dialog.setTitle(R.string.confirm);
                dialog.setMessage(v.getResources().getString(strUnpublishWarning));
                dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        getResources().getString(strUnpublish),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                                deleteWebsite();
                            }
                        });
                dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        });
                dialog.show();
            }
        });
        deleteWebText = deleteWebContainer.findViewById(R.id.txtDelWeb);


        // One listener serves all ten swatches; the tapped view itself is passed on, so pickColor
        // knows which swatch to change.
        View.OnClickListener colorOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView colorView = (ImageView) v;
                pickColor(colorView);
            }
        };

        // Color
        primaryColor1 = (ImageView) findViewById(R.id.imgPrimary1);
        primaryColor1.setOnClickListener(colorOnClickListener);

        primaryColor2 = (ImageView) findViewById(R.id.imgPrimary2);
        primaryColor2.setOnClickListener(colorOnClickListener);

        primaryColor3 = (ImageView) findViewById(R.id.imgPrimary3);
        primaryColor3.setOnClickListener(colorOnClickListener);

        primaryColor4 = (ImageView) findViewById(R.id.imgPrimary4);
        primaryColor4.setOnClickListener(colorOnClickListener);

        primaryColor5 = (ImageView) findViewById(R.id.imgPrimary5);
        primaryColor5.setOnClickListener(colorOnClickListener);

        secondaryColor1 = (ImageView) findViewById(R.id.imgSecondary1);
        secondaryColor1.setOnClickListener(colorOnClickListener);

        secondaryColor2 = (ImageView) findViewById(R.id.imgSecondary2);
        secondaryColor2.setOnClickListener(colorOnClickListener);

        secondaryColor3 = (ImageView) findViewById(R.id.imgSecondary3);
        secondaryColor3.setOnClickListener(colorOnClickListener);

        secondaryColor4 = (ImageView) findViewById(R.id.imgSecondary4);
        secondaryColor4.setOnClickListener(colorOnClickListener);

        secondaryColor5 = (ImageView) findViewById(R.id.imgSecondary5);
        secondaryColor5.setOnClickListener(colorOnClickListener);

        ImageView colorChangeBtn = (ImageView) findViewById(R.id.btnChangePalette);
        colorChangeBtn.setOnClickListener(
            new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                popup.inflate(R.menu.menu_app_edit);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only action_change_scheme is handled; other menu items return false.
                        if (item.getItemId() == R.id.action_change_scheme) {
                            openPaletteChooser();
                            return true;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });


        // First load; the spinner stays on until bindApp runs.
        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dispose pending subscriptions
        disposables.clear();
    }

    /**
     * Immutable pair of one row's sync state and raw JSON, passed from loadAppRecord to bindApp.
     */
    public static class SyncedRecord {

        public final int syncState;
        public final String data;

        SyncedRecord(int syncState, String data) {

            this.syncState = syncState;
            this.data = data;
        }
    }
}
