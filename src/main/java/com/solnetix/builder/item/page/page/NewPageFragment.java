/*
 * Shows a grid of stored template pages plus a blank-page tile, and creates a new page (or, in
 * template mode, a new template) from the tapped tile using the name typed above the grid.
 * onActivityCreated calls resetList, which clears the grid and starts loadTemplates on an I/O
 * thread. The loaded list is stored in templates on the main thread, and showTemplates inflates
 * one tile per entry. A tap calls createPage with the tile's index, or -1 for the blank tile;
 * createPage builds the page JSON and passes it to FontTaskFactory.createPageAsync. The template
 * load and page-create subscriptions are held in disposables and cleared in onDestroyView.
 */
package com.solnetix.builder.item.page.page;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class NewPageFragment extends BaseItemFragment {

	/**
	 * Result of the last template load, in query order; null until a load succeeds. A tile's tag
	 * is its index in this list, so createPage relies on the list matching the tiles on screen.
	 */
	private ArrayList<PageEntry> templates;
	private GridLayout templatesGrid;
	private ProgressBar progressBar;
	private TextInputLayout nameInput;
	private ImageView iconView;

	/**
	 * Read from the EXTRA_TEMPLATE intent extra. When true, the title, the icon picker and the
	 * subtype of the created page all switch to template form.
	 */
	private boolean isTemplate = false;

	/**
	 * Holds the template load and page-create subscriptions. Clearing it in onDestroyView disposes
	 * them, so their results are dropped once the view is gone.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Tint applied to every tile icon. It stays 0 if no activity was attached in onCreate.
	 */
	private int tintColor;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The template mode and tint are read on every creation, including after a restore.
		if ( savedInstanceState == null ) {
			StringUtils.hideKeyboard(this.getActivity());
		}

		// Without an activity there is no intent to read, so isTemplate keeps its false default.
		if ( this.getActivity() != null ) {
			this.isTemplate = this.getActivity().getIntent().getBooleanExtra("EXTRA_TEMPLATE", false);

			this.tintColor = ResourcesCompat.getColor(this.getResources(), R.color.grey600, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_item_new_page, container, false);

		this.setupToolbar(view, 0);

		this.templatesGrid = view.findViewById(R.id.gridTemplates);
		this.progressBar = view.findViewById(R.id.progressBarTemplates);
		this.nameInput = view.findViewById(R.id.edtName);

		TextView txtTitlePage = view.findViewById(R.id.txtTitlePage);
		this.iconView = view.findViewById(R.id.imgIcon);

		ViewGroup iconContainer = view.findViewById(R.id.container_icon);

		// Plain pages hide the icon picker. Templates show the default document icon, and tapping
		// it opens the picker.
		if ( !this.isTemplate ) {
			iconContainer.setVisibility(View.GONE);
			txtTitlePage.setText(R.string.new_page);
		}
		else {
			txtTitlePage.setText(R.string.new_template);

			iconContainer.setVisibility(View.VISIBLE);
			this.iconView.setImageResource(R.drawable.ic_description_black_48dp);
			this.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NewPageFragment.this.pickIcon(NewPageFragment.this.getContext(), view);
				}
			});
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		this.disposables.clear();
	}

	/**
	 * Inflates one tile into templatesGrid, binds its icon asynchronously with the document
	 * drawable as fallback, and tags the tile with position so a shared listener can find the
	 * template. The blank tile uses -1.
	 */
	private void addTemplateItem(LayoutInflater inflater, String name, String iconFolder, String icon, String iconData, boolean isAvatar, int position, View.OnClickListener listener) {
		LinearLayout item = (LinearLayout) inflater.inflate(R.layout.fragment_new_page_item_template, this.templatesGrid, false);

		TextView txtName = item.findViewById(R.id.txtName);
		ImageView iconImage = item.findViewById(R.id.icon);

		txtName.setText(name);

		int defaultIcon = R.drawable.ic_file_document_black_24dp;

		Disposable task = com.solnetix.builder.page.image.ImageLoader.bindIcon(this.getContext(), iconFolder, icon, iconData, isAvatar, iconImage, this.tintColor, defaultIcon);

		this.addDisposable(task);

		item.setTag(position);
		item.setOnClickListener(listener);

		this.templatesGrid.addView(item);
	}

	/**
	 * Appends the blank-page tile. It passes inline SVG markup as icon data under the icon name
	 * "iconSvg" and calls createPage(-1) when tapped.
	 */
	private void addBlankItem() {
		Context context = this.getContext();

		if ( context == null ) return;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if ( inflater == null ) return;

		String defaultIcon = "<svg style=\"width:24px;height:24px\" viewBox=\"0 0 24 24\">" +
				"    <path fill=\"#000000\" d=\"M13,9H18.5L13,3.5V9M6,2H14L20,8V20A2,2 0 0,1 18,22H6C4.89,22 4,21.1 4,20V4C4,2.89 4.89,2 6,2M11,4H6V20H11L18,20V11H11V4Z\" />" +
				"</svg>";

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored while the busy view is visible, so repeated taps during a save
				// do not start a second create.
				if ( NewPageFragment.this.busyView.getVisibility() == View.VISIBLE ) return;

				NewPageFragment.this.createPage(-1);
			}
		};

		this.addTemplateItem(inflater, this.getResources().getString(R.string.blank_page), null, "iconSvg", defaultIcon, false, -1, listener);
	}

	/**
	 * Fills the grid after a load: one tile per template in list order, then the blank tile last,
	 * then the progress bar is hidden. With an empty list only the blank tile appears.
	 */
	private void showTemplates() {
		Context context = this.getContext();

		if ( context == null ) return;

		if ( this.templatesGrid != null && this.templates.size() > 0 ) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if ( inflater == null ) return;

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tiles are tagged in addTemplateItem; an untagged view is skipped.
					if ( view.getTag() == null ) return;

					int position = (int) view.getTag();

					NewPageFragment.this.createPage(position);
				}
			};

			for (int i = 0; i < this.templates.size(); i++) {
				PageEntry entry = this.templates.get(i);
				// Missing keys fall back to empty strings and false, so a template without a title
				// still gets a tile with an empty label.
				String name = entry.getDataJson().optString("title", "");
				String iconFolder = entry.getDataJson().optString("iconFolder", "");
				String icon = entry.getDataJson().optString("icon", "");
				String iconData = entry.getDataJson().optString("iconData", "");
				boolean isAvatar = entry.getDataJson().optBoolean("isIconAvatar", false);

				this.addTemplateItem(inflater, name, iconFolder, icon, iconData, isAvatar, i, listener);
			}
		}

		this.addBlankItem();

		this.progressBar.setVisibility(View.GONE);
	}

	/**
	 * Removes old tiles before reloading, so a repeated call starts from an empty grid instead of
	 * adding tiles twice.
	 */
	private void resetList() {
		this.templatesGrid.removeAllViews();

		this.progressBar.setVisibility(View.VISIBLE);

		this.loadTemplates();
	}

	/**
	 * Requires a non-blank name, then builds the JSON. A blank page (position < 0) is built from
	 * the name and the chosen icon. A template page copies that template's data JSON with the new
	 * title and icon; for example, position 2 takes templates.get(2) and its pageId becomes
	 * parentPageId. The subtype is "template" in template mode and null otherwise. On success the
	 * activity finishes with RESULT_OK; on error, saving is turned off and a toast is shown.
	 */
	private void createPage(int position) {
		String title = StringUtils.getText(this.nameInput);
		final Context context = this.getContext();

		if ( context == null ) return;

		// A blank name stops here with a toast and a field error, before setSaving is called.
		if ( StringUtils.isBlank(title) ) {
			Toast.makeText(context, R.string.name_not_informed, Toast.LENGTH_SHORT).show();

			this.nameInput.setError(this.getResources().getString(R.string.required));

			return;
		}

		this.setSaving(true);

		String subtype = (this.isTemplate) ? "template" : null;

		String json;
		String parentPageId = null;

		if (position < 0) { // blank
			json = PageItemJson.buildPageJson(title, this.iconFolder, this.iconName, this.iconData, this.iconAvatar, subtype);
		}
		else {
			PageEntry entry = this.templates.get(position);

			parentPageId = entry.pageId;

			json = PageItemJson.updatePageJsonWithSubtype(entry.getDataJson(), title, this.iconFolder, this.iconName, this.iconData, this.iconAvatar, subtype);
		}

		// A null result from the JSON builders skips the create call.
		if ( json != null ) {
			final Context finalContext = context;

			// Creates the page under this item's parent and at its order. The work runs on an I/O
			// thread and the callbacks run on the main thread.
			FontTaskFactory.createPageAsync(context, this.pageItem.parent, title, json, this.pageItem.order, parentPageId)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SingleObserver<String>() {

						@Override
						public void onError(Throwable t) {
							Crashlytics.logException(t);

							NewPageFragment.this.setSaving(false);

							Toast.makeText(finalContext, R.string.error_creating_page, Toast.LENGTH_SHORT).show();
						}

						@Override public void onSubscribe(Disposable d) {
							// Tracking the subscription lets onDestroyView cancel a create that is
							// still running.
							NewPageFragment.this.disposables.add(d);
						}

						@Override
						public void onSuccess(String result) {
							if ( NewPageFragment.this.isTemplate ) {
								AnalyticsEvents.addPage(context, "template");
							}
							else {
								AnalyticsEvents.addPage(context, "page");
							}

							NewPageFragment.this.setSaving(false);

							// The activity may already be detached by the time the create
							// finishes.
							if ( NewPageFragment.this.getActivity() != null ) {
								NewPageFragment.this.getActivity().setResult(Activity.RESULT_OK);
								NewPageFragment.this.getActivity().finish();
							}
						}

					});
		}
	}

	@Override
	public void saveItem(Context context) {
		// pages are created from the template grid instead
	}

	/**
	 * Avatar mode gives the icon the avatar background and clips it to its outline. Turning it off
	 * removes both, so an earlier avatar style does not remain.
	 */
	@Override
	protected void setAvatarMode(boolean isAvatar) {
		super.setAvatarMode(isAvatar);

		if ( isAvatar ) {
			this.iconView.setBackgroundResource(R.drawable.avatar);
			this.iconView.setClipToOutline(true);
		}
		else {
			this.iconView.setBackground(null);
			this.iconView.setClipToOutline(false);
		}
	}

	/**
	 * A null or empty icon name shows the default document drawable; any other name loads
	 * asynchronously into iconView.
	 */
	@Override
	protected void loadIcon(String folder, String name, String data) {
		super.loadIcon(folder, name, data);

		if ( name == null || name.isEmpty() ) {
			this.iconView.setImageResource(R.drawable.ic_description_black_48dp);
		}
		else {
			Disposable task = ImageLoader.loadImage(this.getContext(), folder, name, data, this.iconView);

			this.addDisposable(task);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.resetList();
	}

	/**
	 * Runs on an I/O thread. It finds the page whose ref is this app's "templates" key, takes that
	 * page's page_id as the folder id, then reads every page whose parent is that folder. The list
	 * is stored in templates on the main thread and drawn by showTemplates. Errors are only logged
	 * to Crashlytics.
	 */
	private void loadTemplates() {
		// The application context is captured so the background work does not need the fragment.
		Context appContext = this.getContext().getApplicationContext();

		this.disposables.add(Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {

			@Override
			public void subscribe(SingleEmitter<ArrayList<PageEntry>> e) {
				String appId = AppSession.getInstance(appContext).getAppId();
				ArrayList<PageEntry> templates = new ArrayList<>();

				String urlKey = PageHelper.pageKey(appId, "templates");

				Cursor cursor = PageTable.queryByRef(appContext, urlKey);

				String folderId = PageHelper.firstString(cursor, "page_id");

				cursor = PageTable.queryByParent(appContext, folderId);

				// The child cursor is closed in finally even if reading a row throws.
				try {
					while (cursor.moveToNext()) {
						PageEntry entry = PageHelper.fromCursor(cursor);

						templates.add(entry);
					}
				}
				finally {
					if ( cursor != null ) {
						cursor.close();
					}
				}

				e.onSuccess(templates);
			}

		})
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(
				new Consumer<ArrayList<PageEntry>>() {
					@Override
					public void accept(ArrayList<PageEntry> result) {
						NewPageFragment.this.templates = result;

						NewPageFragment.this.showTemplates();
					}

				},
				new Consumer<Throwable>() {

					@Override
					public void accept(Throwable t) {
						Crashlytics.logException(t);
					}
				}
		));
	}
}
