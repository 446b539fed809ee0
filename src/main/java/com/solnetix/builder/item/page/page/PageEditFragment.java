/*
 * Edits a page's title, URL alias, default-visibility flag and, for templates, its icon, then
 * returns the changes to the calling activity in a result Intent. onCreate stores the page's
 * starting alias, the short hash of its ref, in originalName. onCreateView fills the form from the
 * page's data JSON and sanitizes the alias field as the user types. saveItem validates the fields.
 * Only when the alias differs from originalName does it check on an I/O thread that no page
 * already uses it, before finishWithResult builds the Intent. Background work is held in
 * disposables and cleared in onDestroyView.
 */
package com.solnetix.builder.item.page.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class PageEditFragment extends BaseItemFragment {

	/**
	 * Created in onCreateView. setAvatarMode, loadIcon and saveItem all dereference it, so they
	 * must run after the view exists.
	 */
	private NameViews views;

	private CompositeDisposable disposables = new CompositeDisposable();
	private String originalName;

	/**
	 * Looks up the form's widgets once for each inflated layout.
	 */
	private class NameViews {
		final TextInputLayout nameLayout;
		final TextInputLayout aliasLayout;
		final CheckBox privateCheckBox;
		final ImageView iconView;
		final ViewGroup iconContainer;

		NameViews(View v) {
			nameLayout = v.findViewById(R.id.edtName);
			aliasLayout = v.findViewById(R.id.edtAlias);
			privateCheckBox = v.findViewById(R.id.chkVisibilityPrivate);
			iconContainer = v.findViewById(R.id.container_icon);
			iconView = v.findViewById(R.id.imgIcon);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( !this.isEdit ) {
			if ( savedInstanceState == null ) {
				StringUtils.hideKeyboard(this.getActivity());
			}
		}

		// The alias field starts from the short hash of the entry's ref; saveItem() compares against
		// this value to tell whether the alias changed.
		String pageUrl = PageHelper.shortHash(this.pageItem.ref);

		this.originalName = pageUrl;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_edit_name, container, false);

		// A page whose alias is "home" keeps its alias field disabled. Delete is offered only for
		// non-template pages that are not home.
		boolean isHomePage = this.originalName != null && this.originalName.equals("home");

		String subtype = this.pageItem.getDataJson().optString("subtype", null);

		boolean isTemplate = subtype != null && subtype.equals("template");

		this.showDetails = false;

		if ( isTemplate ) {
			this.showDelete = false;
			this.setupToolbar(view, R.string.edit_template);
		}
		else {
			this.showDelete = !isHomePage;
			this.setupToolbar(view, R.string.edit_page);
		}

		this.views = new NameViews(view);

		// The checkbox reflects the default bit of the page flags; finishWithResult writes it
		// back.
		this.views.privateCheckBox.setChecked(this.pageItem.getPageFlags().isDefault());

		String title = this.pageItem.getDataJson().optString("title", "");
		String iconFolder = this.pageItem.getDataJson().optString("iconFolder", "");
		String icon = this.pageItem.getDataJson().optString("icon", "");
		String iconData = this.pageItem.getDataJson().optString("iconData", null);
		boolean isAvatar = this.pageItem.getDataJson().optBoolean("isIconAvatar", false);

		StringUtils.setText(this.views.nameLayout, title);

		if ( isHomePage ) {
			this.views.aliasLayout.setEnabled(false);

		}

		EditText editText = this.views.aliasLayout.getEditText();

		// autoformat as user types
		if ( editText != null ) {
			editText.setText(this.originalName);

			editText.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable e) {
					// clear possible errors from previous submit attempts
					PageEditFragment.this.views.aliasLayout.setError(null);

					if ( e != null ) {
						String alias = e.toString();
						String sanitized = StringUtils.sanitize(alias);

						// Rewriting the Editable fires afterTextChanged again. This equality check
						// ends that loop once the text is already in sanitized form.
						if ( !alias.equals(sanitized) ) {
							e.clear();
							e.insert(0, sanitized);
						}
					}
				}
			});
		}

		this.setAvatarMode(isAvatar);
		this.loadIcon(iconFolder, icon, iconData);

		if ( isTemplate ) {
			this.views.iconContainer.setVisibility(View.VISIBLE);
			this.views.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PageEditFragment.this.pickIcon(PageEditFragment.this.getContext(), PageEditFragment.this.views.iconView);
				}
			});
		}
		else {
			this.views.iconContainer.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.disposables.clear();
	}

	/**
	 * Builds the result. The visibility flags start from the page's current value, take the
	 * default bit from the checkbox and always get the shared bit set. The data JSON gets the new
	 * title and the current icon fields. The alias extra is null when the alias did not change.
	 */
	private void finishWithResult(String name, String alias) {
		PageFlags flags = new PageFlags(this.pageItem.visibility);
		flags.setDefault(this.views.privateCheckBox.isChecked());
		flags.setShared(true);

		String json = PageItemJson.updatePageJson(this.pageItem.getDataJson(), name, this.iconFolder, this.iconName, this.iconData, this.iconAvatar);

		Intent data = new Intent();
		data.putExtra("EXTRA_ITEM_DATA", json);
		data.putExtra("EXTRA_PAGE_ALIAS", alias);
		data.putExtra("EXTRA_ITEM_VISIBILITY", flags.getFlags());

		this.setSaving(false);
		this.finishWithResult(data);
	}

	/**
	 * Checks run in order and stop at the first failure: name present, alias present, alias at
	 * most 120 characters, alias not an API type name. For example, a 121-character alias gets
	 * name_too_long and never reaches the reserved-name check. An unchanged alias skips the lookup
	 * and passes null as the alias.
	 */
	@Override
	public void saveItem(Context context) {
		final String name = StringUtils.getText(this.views.nameLayout);
		final String alias = StringUtils.getText(this.views.aliasLayout);

		if ( StringUtils.isBlank(name) ) {
			this.views.nameLayout.setError(this.getResources().getString(R.string.required));
		}
		else if ( StringUtils.isBlank(alias) ) {
			this.views.aliasLayout.setError(this.getResources().getString(R.string.required));
		}
		else if ( alias.length() > 120 ) {
			this.views.aliasLayout.setError(this.getResources().getString(R.string.name_too_long));
		}
		else if ( AppStateManager.isApiType(alias) ) {
			this.views.aliasLayout.setError(this.getResources().getString(R.string.name_reserved));
		}
		else {
			this.setSaving(true);

			if ( !alias.equals(this.originalName) ) {
				String checkAlias = StringUtils.sanitize(alias);

				// A changed alias that sanitize would alter is rejected as an invalid URL.
				if ( !alias.equals(checkAlias) ) {
					this.views.aliasLayout.setError(this.getResources().getString(R.string.invalid_url));

					return;
				}

				// The answer arrives on the main thread; true means a page with that key already
				// exists, so the alias is refused.
				this.checkAliasUnused(context, alias, new Consumer<Boolean>() {
					@Override
					public void accept(Boolean isUsed) {
						if ( !isUsed ) {
							PageEditFragment.this.finishWithResult(name, alias);
						}
						else {
							PageEditFragment.this.setSaving(false);
							PageEditFragment.this.views.aliasLayout.setError(PageEditFragment.this.getResources().getString(R.string.name_used));
						}
					}
				});
			}
			else {
				this.finishWithResult(name, null);
			}
		}
	}

	/**
	 * Avatar mode sets the avatar background and outline clipping on the form's icon; turning it
	 * off clears both.
	 */
	@Override
	protected void setAvatarMode(boolean isAvatar) {
		super.setAvatarMode(isAvatar);

		if ( isAvatar ) {
			this.views.iconView.setBackgroundResource(R.drawable.avatar);
			this.views.iconView.setClipToOutline(true);
		}
		else {
			this.views.iconView.setBackground(null);
			this.views.iconView.setClipToOutline(false);
		}
	}

	@Override
	protected void loadIcon(String folder, String name, String data) {
		super.loadIcon(folder, name, data);

		// A null or empty icon name shows the default document drawable instead of loading an
		// image.
		if ( name == null || name.isEmpty() ) {
			this.views.iconView.setImageResource(R.drawable.ic_description_black_48dp);
		}
		else {
			Disposable task = ImageLoader.loadImage(this.getContext(), folder, name, data, this.views.iconView);

			if ( task != null ) {
				this.disposables.add(task);
			}
		}
	}

	/**
	 * Looks up on an I/O thread whether a page with this app's key for url exists and passes the
	 * result to callback on the main thread. Errors are only logged to Crashlytics.
	 */
	private void checkAliasUnused(final Context context, final String url, Consumer<Boolean> callback) {
		final Context appContext = context.getApplicationContext();
		final String app_id = AppSession.getInstance(context).getAppId();

		this.disposables.add(
			Single.create(new SingleOnSubscribe<Boolean>() {
				@Override
				public void subscribe(SingleEmitter<Boolean> e) {
					e.onSuccess(PageTable.hasPageWithRef(appContext, PageHelper.pageKey(app_id, url)));
				}
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(callback, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable t) {
					Crashlytics.logException(t);
				}
			})
		);
	}
}
