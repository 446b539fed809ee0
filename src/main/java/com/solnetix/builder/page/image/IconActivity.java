/*
 * Lets the user pick an icon from a grid and returns the choice as the activity result. onCreate
 * builds the grid, with a column count taken from the screen width. loadIcons then reads a JSON
 * icon index from the assets on an I/O thread and hands it to setupCategories on the main thread,
 * which fills the category spinner and restores the last chosen category. The spinner drives
 * IconAdapter.selectCategory. A tap on an icon records it in the comma-separated recent list kept
 * in AppSession, then finishes with EXTRA_RESULT. The asset read and all image loads share one
 * CompositeDisposable, which is cleared in onDestroy.
 */
package com.solnetix.builder.page.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IconActivity extends AppCompatActivity {

    /**
     * Collects the asset read and every icon image load, so onDestroy can cancel them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private ProgressBar progressBar;
    private Spinner categorySpinner;
    private IconAdapter iconAdapter;
    /**
     * Parsed index that maps each category name to a JSON array of icon names; an empty object
     * when the asset fails to parse.
     */
    private JSONObject iconData;
    /**
     * Most recent first and capped at 100 entries; loaded from KEY_RECENT in onCreate and
     * rewritten by saveRecentIcon.
     */
    private ArrayList<String> recentIcons;
    /**
     * Category names indexed by spinner position, so their order must match the entries of
     * R.array.icon_category_array.
     */
    private ArrayList<String> categories;

    /**
     * Runs on the main thread with the parsed index. A null list leaves categories unset, but the
     * spinner is still enabled and the progress bar still hidden.
     */
    private void setupCategories(JSONObject list) {
        this.iconData = list;
        if (list != null) {
            // Position 0 is the pseudo-category "recent", served from recentIcons instead of
            // iconData; every later entry is a key looked up in the JSON index.
            categories = new ArrayList<>();
            categories.add("recent");
            categories.add("action");
            categories.add("alert");
            categories.add("av");
            categories.add("communication");
            categories.add("content");
            categories.add("device");
            categories.add("editor");
            categories.add("file");
            categories.add("hardware");
            categories.add("image");
            categories.add("maps");
            categories.add("navigation");
            categories.add("notification");
            categories.add("places");
            categories.add("social");
            categories.add("toggle");

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.icon_category_array, R.layout.spinner_item_dark);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(adapter);

            // The spinner position last stored by the listener below, defaulting to 0, which is
            // recent.
            final int lastFilterIndex = AppSession.getInstance(this).getCachedInt("KEY_LAST_FILTER_INDEX", 0);
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    // Storing the position before filtering lets the next opening of this screen
                    // start on the same category.
                    AppSession.getInstance(getApplicationContext()).putCachedInt("KEY_LAST_FILTER_INDEX", position);
                    iconAdapter.selectCategory(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // nothing here
                }
            });

            // A changed selection reaches selectCategory through the listener above.
            if (categorySpinner.getSelectedItemPosition() != lastFilterIndex) {
                categorySpinner.setSelection(lastFilterIndex);
            } else {
                // selection is unchanged, so apply the filter directly
                iconAdapter.selectCategory(lastFilterIndex);
            }
        }
        // Undoes the disabled state set in onCreate while the index was loading.
        categorySpinner.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Moves the chosen path to the front of the recent list, dropping any earlier copy so each
     * path appears once. It then trims the list to 100 entries and saves it as one comma-joined
     * string. Example: [a, b, c] with b chosen becomes [b, a, c], stored as "b,a,c".
     */
    private void saveRecentIcon(String categoryName) {
        recentIcons.remove(categoryName);
        recentIcons.add(0, categoryName);
        int size = recentIcons.size();
        // With 101 entries, subList(100, 101).clear() removes only the oldest one.
        if (size > 100) {
            recentIcons.subList(100, size).clear();
        }

        StringBuilder recentBuilder = new StringBuilder();
        for (int i = 0; i < recentIcons.size(); i++) {
            recentBuilder.append(recentIcons.get(i));
            if (i != recentIcons.size() - 1) {
                recentBuilder.append(",");
            }
        }
        AppSession.getInstance(this).putCachedString("KEY_RECENT", recentBuilder.toString());
    }

    /**
     * Holds the icon paths of the selected category and binds each one to a grid cell;
     * selectCategory rebuilds the items list as a whole.
     */
    public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> {

        /**
         * -1 matches no spinner position, so the first selectCategory call always fills the list.
         */
        private int selectedCategory = -1;

        final ArrayList<String> items;

        public class IconViewHolder extends RecyclerView.ViewHolder {

            public final ImageView iconView;

            public IconViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.icon);
            }
        }

        IconAdapter() {
            items = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(IconViewHolder holder, int position) {
            final String item = items.get(position);
            // Empty paths get no image and no click handler, so a recycled cell does not keep an
            // earlier icon or its listener.
            if (item == null || item.isEmpty()) {
                holder.iconView.setOnClickListener(null);
                holder.iconView.setImageResource(0);
            } else {
                // The item path is passed as the data argument under "iconSvgPath". The returned
                // Disposable, when there is one, joins the activity's set so onDestroy cancels
                // pending loads.
                Disposable d = ImageLoader.loadImage(IconActivity.this.getApplicationContext(), null, "iconSvgPath", item, holder.iconView);
                if (d != null) {
                    disposables.add(d);
                }
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Recording the path before finishing puts it at the head of the recent
                        // category next time.
                        saveRecentIcon(item);
                        Intent intent = new Intent();
                        // The result comes from the view's R.id.svg tag, not from item.
                        intent.putExtra("EXTRA_RESULT", (String) view.getTag(R.id.svg));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_icon_item, parent, false);
            return new IconViewHolder(view);
        }

        /**
         * Rebuilds items for the category at the given spinner position, skipping empty names,
         * then redraws the whole grid. Icons from the index are prefixed with their category, so a
         * name n in "maps" becomes "maps/n". Recent entries are already stored in that form.
         * Selecting the current position again does nothing.
         */
        public void selectCategory(int index) {
            String cn = categories.get(index);
            if (index != selectedCategory) {
                items.clear();

                if (cn.equals("recent")) {
                    for (int i = 0; i < recentIcons.size(); i++) {
                        String o = recentIcons.get(i);
                        if (!o.isEmpty()) {
                            items.add(o);
                        }
                    }
                } else {
                    // A category missing from the index gives an empty grid rather than an error.
                    JSONArray icons = iconData.optJSONArray(cn);
                    if (icons != null) {
                        for (int i = 0; i < icons.length(); i++) {
                            String o = icons.optString(i, "");
                            if (!o.isEmpty()) {
                                items.add(cn + "/" + o);
                            }
                        }
                    }
                }
                selectedCategory = index;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads and parses the icon index off the main thread. Malformed JSON falls back to an empty
     * object, so setupCategories still runs and every category except recent shows nothing. Other
     * failures are only logged.
     */
    public void loadIcons() {
        final Context context = getApplicationContext();
        disposables.add(Single.create(new SingleOnSubscribe<JSONObject>() {
                @Override
                public void subscribe(SingleEmitter<JSONObject> emitter) {
                    String list = StringUtils.readAsset(context, "svg/md/list.json");
                    JSONObject json;
                    try {
                        json = new JSONObject(list);
                    } catch (JSONException e) {
                        json = new JSONObject();
                    }
                    emitter.onSuccess(json);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject list) {
                        setupCategories(list);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable th) {
                        Crashlytics.logException(th);
                    }
                })
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        categorySpinner = findViewById(R.id.spnFilter);
        // Kept disabled until setupCategories has an index to filter.
        categorySpinner.setEnabled(false);
        progressBar = findViewById(R.id.progressBar);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // One column per 80 dp of screen width, truncated. A 1080 px wide screen at density 3.0
        // gives 1080 / 240 = 4.5, so 4 columns.
        int spanCount = (int) (displayMetrics.widthPixels / (80 * displayMetrics.density));

        RecyclerView recyclerView = findViewById(R.id.list_icons);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
            iconAdapter = new IconAdapter();
            recyclerView.setAdapter(iconAdapter);
        }

        // The result is posted to the main thread and runs after onCreate returns, so recentIcons
        // below is already filled when setupCategories uses it.
        loadIcons();

        progressBar.setVisibility(View.VISIBLE);

        AppSession appSession = AppSession.getInstance(this);
        String recentStr = appSession.getCachedString("KEY_RECENT");

        recentIcons = new ArrayList<>();
        if (!StringUtils.isEmpty(recentStr)) {
            // Splitting the stored string restores the order written by saveRecentIcon, most
            // recent first.
            recentIcons.addAll(Arrays.asList(recentStr.split(",")));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the asset read and any image loads still running, so none of them calls back
        // into a destroyed activity.
        disposables.clear();
    }
}
