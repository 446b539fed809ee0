/*
 * Lists the form posts stored for the current app, marking those newer than a cached timestamp in
 * bold. loadForms runs on an io thread: it first emits the posts already in the local table, then
 * calls PageSyncer.syncPages, and if that returns a positive count it queries and emits again.
 * Each emission replaces the adapter's list on the main thread. The host context must implement
 * FormPostListener, which the fragment uses to toggle the progress indicator and to open a tapped
 * post. The subscription is kept in disposable and disposed in onDestroy.
 */
package com.solnetix.builder.item.formPost;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FormPostItem;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.FormPostTable;
import com.solnetix.builder.sync.PageSyncer;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FormPostsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so the asynchronous callbacks in loadForms check it
     * for null before calling it.
     */
    private FormPostListener listener;
    /**
     * The application context is used for the database query and the sync, so background work does
     * not hold on to the activity.
     */
    private Context appContext;
    private Disposable disposable;
    private FormPostsAdapter adapter;
    /**
     * Read once in onCreate from the key "lastTimestamp-" plus the app id, with a default of 0.
     * Binding compares against it, so with 0 every post with a positive timestamp shows as new.
     */
    private long lastTimestamp;

    interface FormPostListener {
        void setLoading(boolean visible);
        void openForm(String title, String subtitle, String values);
    }

    public static FormPostsFragment newInstance() {
        FormPostsFragment fragment = new FormPostsFragment();
        return fragment;
    }

    public FormPostsFragment() { }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement FormPostListener;
        // FormPostActivity does.
        listener = (FormPostListener) context;
        appContext = context.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FormPostsAdapter();
        AppSession session = AppSession.getInstance(getContext());
        lastTimestamp = session.getCachedLong("lastTimestamp-" + session.getAppId(), 0);
    }

    /**
     * Determine if there are any new forms
     * @param appId The app id
     * @param lastTimestamp The last date viewed
     * @return number of new forms in the inbox
     */
    private int countNewForms(final String appId, final long lastTimestamp) {
        // Returns whatever syncPages returns, and loadForms treats any value above 0 as a reason
        // to query again.
        return PageSyncer.syncPages(appContext, appId, lastTimestamp);
    }

    /**
     * Get all the form posts from the local database
     * @param appId The app id
     * @return List of form posts
     */
    public ArrayList<FormPostItem> queryForms(String appId) {
        ArrayList<FormPostItem> formPostItems = new ArrayList<>();
        Cursor cursor = null;
        // Ids run 1, 2, 3 in cursor order on each query and back getItemId. A row skipped for bad
        // JSON does not use up an id, because index only advances inside the add call.
        int index = 1; // Give each a fake id
        try {
            cursor = FormPostTable.queryByAppId(appContext, appId);
            while (cursor.moveToNext()) {
                try {
                    // The "data" column holds a JSON object, and any missing key becomes ""
                    // through optString. A row whose data fails to parse is skipped by the inner
                    // catch, and the loop goes on to the next row.
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    formPostItems.add(new FormPostItem(index++,
                            timestamp,
                            data.optString("form_name"),
                            data.optString("name"),
                            data.optString("body"),
                            data.optString("values")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Closes the cursor even if the loop throws. The cursor is still null if queryByAppId
            // threw before returning.
            if (cursor != null) cursor.close();
        }
        // Returns an empty list when the app has no stored rows.
        return formPostItems;
    }

    private void loadForms() {
        if (listener != null) listener.setLoading(true);
        // getContext() is non-null here because loadForms is called only from onActivityCreated,
        // while the fragment is attached.
        final Context context = getContext().getApplicationContext();
        // The subscribe body runs on an io thread, because of subscribeOn below, and emits either
        // one list or two.
        disposable = Observable.create(new ObservableOnSubscribe<ArrayList<FormPostItem>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<FormPostItem>> emitter) {
                AppSession session = AppSession.getInstance(context);
                String appId = session.getAppId();
                // The timestamp is read again here, on the background thread, rather than using
                // the field set in onCreate.
                long timestamp = session.getCachedLong("lastTimestamp-" + appId, 0);
                // Load the already synced pages
                emitter.onNext(queryForms(appId));
                // Sync any new pages
                if (countNewForms(appId, timestamp) > 0) {
                    // If there are new pages, add them to the list
                    emitter.onNext(queryForms(appId));
                }
                // Completion follows at most two emissions, and the consumers below then stop
                // receiving.
                emitter.onComplete();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ArrayList<FormPostItem>>() {
            @Override
            public void accept(ArrayList<FormPostItem> formPostItems) {
                // Each emission replaces the whole list. setLoading(false) runs on the first
                // emission, so the indicator hides as soon as cached posts appear, while the sync
                // may still be running.
                adapter.setItems(formPostItems);
                if (listener != null) listener.setLoading(false);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Errors from the query or the sync end the stream and are only logged here.
                Crashlytics.logException(throwable);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form_posts, container, false);

        RecyclerView rv_items = (RecyclerView) view.findViewById(R.id.list_items);
        rv_items.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_items.setHasFixedSize(true);
        rv_items.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time this fragment's host activity is created, which starts a fresh query and
        // sync.
        loadForms();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops any later delivery to the consumers, so the adapter and listener are not
        // touched after the fragment is destroyed.
        if (disposable != null) disposable.dispose();
    }

    // For data binding the items
    private class FormPostsAdapter extends RecyclerView.Adapter<FormPostsAdapter.ItemViewHolder> {

        ArrayList<FormPostItem> items = new ArrayList<>();

        FormPostsAdapter() {
            // Stable ids let RecyclerView match rows across notifyDataSetChanged by using the
            // index-based ids assigned in queryForms.
            setHasStableIds(true);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            LayoutInflater vi = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (vi != null) {
                v = vi.inflate(R.layout.fragment_form_posts_item, parent, false);
            }
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            final FormPostItem item = items.get(position);
            // The comparison is strict. With lastTimestamp 1000, a post at 1500 is fresh (bold
            // black title and blue date), while one at exactly 1000 is not.
            boolean fresh = item.timestamp > lastTimestamp;
            // The same formatted date is passed to openForm and becomes the detail toolbar's
            // subtitle.
            final String dateText = StringUtils.formatTimestamp(getContext(), item.timestamp);

            // Show the custom name if set, otherwise show the form name
            if (!StringUtils.isEmpty(item.name)) {
                holder.titleView.setText(item.name);
                holder.subtitleView.setText(item.formName);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setText(item.formName);
                holder.subtitleView.setVisibility(View.GONE);
            }
            if (!StringUtils.isEmpty(item.body)) {
                holder.bodyView.setText(item.body);
                holder.bodyView.setVisibility(View.VISIBLE);
            } else {
                holder.bodyView.setVisibility(View.GONE);
            }
            holder.dateView.setText(dateText);
            // Both branches set the typeface and colour, because a recycled holder would otherwise
            // keep the unread style on a read row.
            if (fresh) {
                holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.titleView.setTextColor(Color.parseColor("#000000"));
                holder.subtitleView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.subtitleView.setTextColor(Color.parseColor("#000000"));
                holder.dateView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.dateView.setTextColor(Color.BLUE);
            } else {
                holder.titleView.setTypeface(Typeface.DEFAULT);
                // These colours are ARGB black with alpha 0xb3 (about 70%) here and 0x6a (about
                // 42%) for the date below.
                holder.titleView.setTextColor(Color.parseColor("#b3000000"));
                holder.subtitleView.setTypeface(Typeface.DEFAULT);
                holder.subtitleView.setTextColor(Color.parseColor("#b3000000"));
                holder.dateView.setTypeface(Typeface.DEFAULT);
                holder.dateView.setTextColor(Color.parseColor("#6a000000"));
            }
            // A new listener is attached on each bind, capturing this row's item and dateText.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is cleared in onDetach, so a tap after detaching would hit a null
                    // listener.
                    listener.openForm(item.formName, dateText, item.values);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the index that queryForms assigned to the post, not a database key.
            return items.get(position).id;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            final TextView dateView;
            final TextView titleView;
            final TextView subtitleView;
            final TextView bodyView;

            ItemViewHolder(View view) {
                super(view);
                dateView = (TextView) view.findViewById(R.id.txtDate);
                titleView = (TextView) view.findViewById(R.id.txtTitle);
                subtitleView = (TextView) view.findViewById(R.id.txtSubtitle);
                bodyView = (TextView) view.findViewById(R.id.txtBody);
            }
        }

        void setItems(ArrayList<FormPostItem> newItems) {
            // The adapter keeps the passed list itself rather than a copy. notifyDataSetChanged
            // then rebinds every visible row.
            items = newItems;
            notifyDataSetChanged();
        }
    }
}
