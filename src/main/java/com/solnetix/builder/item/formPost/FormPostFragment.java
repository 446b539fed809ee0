/*
 * Shows a single form submission as a list of label and value rows. newInstance stores the raw
 * JSON array string in the arguments, onCreate builds the adapter from it, and onCreateView
 * attaches that adapter to a RecyclerView. Each array element is an object whose "type" decides
 * whether tapping the value dials a phone, composes an email or opens a link. A parse failure
 * leaves the list empty or a row unbound rather than throwing.
 */
package com.solnetix.builder.item.formPost;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormPostFragment extends Fragment {

    private FieldsAdapter adapter;

    /**
     * Rows are read straight from the parsed JSONArray by position, with no intermediate list.
     */
    private class FieldsAdapter extends RecyclerView.Adapter<FieldsAdapter.FieldViewHolder> {

        class FieldViewHolder extends RecyclerView.ViewHolder {

            final TextView labelView;
            final TextView valueView;

            FieldViewHolder(View view) {
                super(view);
                labelView = (TextView) view.findViewById(R.id.txtLabel);
                valueView = (TextView) view.findViewById(R.id.txtValue);
            }
        }

        /**
         * Stays null when values is null or is not a valid JSON array. getItemCount then returns
         * 0, so no row is ever bound.
         */
        JSONArray json = null;
        final Context context;

        FieldsAdapter(Context context, String values) {
            super();
            if (values != null) {
                try {
                    json = new JSONArray(values);
                } catch (JSONException e) {
                    // For example, values "{}" is an object rather than an array, so parsing fails
                    // here and the list shows nothing.
                    e.printStackTrace();
                }
            }
            this.context = context;
        }

        @Override
        public void onBindViewHolder(FormPostFragment.FieldsAdapter.FieldViewHolder holder, int i) {
            if (json == null) return;
            try {
                // getJSONObject throws when element i is not an object, such as a bare string. The
                // catch below then skips binding for that row.
                JSONObject field = json.getJSONObject(i);
                // optString returns "" for a missing key, so a field without "label" hides the
                // label view, and one without "value" shows empty text.
                final String label = field.optString("label");
                final String value = field.optString("value");
                final String type = field.optString("type");
                boolean clickable = false;
                if (!label.isEmpty()) {
                    holder.labelView.setText(label);
                    holder.labelView.setVisibility(View.VISIBLE);
                } else {
                    holder.labelView.setVisibility(View.GONE);
                }
                holder.valueView.setText(value);
                // Holders are recycled, so every branch either sets or clears the click listener.
                // Without the default branch, a plain row could keep the handler of an earlier
                // phone row.
                switch (type) {
                    case "FORM_PHONE":
                        holder.valueView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                StringUtils.callPhone(context, value);
                            }
                        });
                        clickable = true;
                        break;
                    case "FORM_EMAIL":
                        holder.valueView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                StringUtils.sendEmail(context, new String[]{value}, null, null);
                            }
                        });
                        clickable = true;
                        break;
                    case "FORM_LINK":
                        final String url = value.contains("://") ? value : "https://" + value;
                        holder.valueView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                StringUtils.openUrl(context, url);
                            }
                        });
                        clickable = true;
                        break;
                    default:
                        holder.valueView.setOnClickListener(null);
                }
                if (clickable) {
                    // These types should be clickable
                    holder.valueView.setTextColor(Color.BLUE);
                } else {
                    // The colour is also reset for recycled holders, so a blue link colour does
                    // not carry over to a plain row.
                    holder.valueView.setTextColor(Color.BLACK);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public FormPostFragment.FieldsAdapter.FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_form_post_item, parent, false);
            return new FormPostFragment.FieldsAdapter.FieldViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return json != null ? json.length() : 0;
        }
    }

    /**
     * The values string travels in the arguments Bundle, so it is still available after the
     * framework recreates the fragment through the empty constructor.
     */
    public static FormPostFragment newInstance(String values) {
        Bundle args = new Bundle();
        args.putString("EXTRA_VALUES", values);
        FormPostFragment fragment = new FormPostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public FormPostFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are null only when the fragment is built without newInstance. The adapter then
        // stays null and the RecyclerView gets no adapter.
        if (args != null) {
            String values = args.getString("EXTRA_VALUES");
            // The adapter keeps this context to launch the phone, email and link actions from its
            // click handlers.
            adapter = new FormPostFragment.FieldsAdapter(getContext(), values);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form_post, container, false);

        RecyclerView rv_items = (RecyclerView) view.findViewById(R.id.list_items);
        rv_items.setLayoutManager(new LinearLayoutManager(getActivity()));
        // setHasFixedSize tells RecyclerView that changes in item count do not change its own
        // size, so it skips a full relayout on updates.
        rv_items.setHasFixedSize(true);
        rv_items.setAdapter(adapter);

        return view;
    }
}
