/*
 * Shows a page's images in a ViewPager, one zoomable view per image, and in edit mode lets the
 * toolbar add, replace, delete and edit them. The images are parsed from the "images" value of the
 * page item's data JSON into PageAdapter. Each change is first applied to the PageEntry through
 * ImageItems, saved with FontTaskFactory.savePageAsync and handed back as the activity result by
 * returnPageItem. The same change is then mirrored in the adapter. ToolbarMenuListener and
 * DeleteConfirmListener work directly on the package-private fields: progressBar gates their
 * actions, and replaceImageIndex ties a pending child result to its page.
 */
package com.solnetix.builder.item.page.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solnetix.builder.common.FontDownloadInfo;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageItems;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.lib.TouchImageView;
import com.solnetix.builder.lib.ViewPagerTransformer;
import com.solnetix.builder.lib.glide.BitmapHeightTransformation;
import com.solnetix.builder.lib.glide.GlideUtil;
import com.solnetix.builder.page.image.ImageActivity;
import com.solnetix.wb.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageListImageActivity extends AppCompatActivity
{
	PageAdapter adapter;
	ViewPager viewPager;
	ProgressBar progressBar;
	PageEntry pageItem;

	/**
	 * ToolbarMenuListener sets this to the current page before launching request 9 or 19, and
	 * onActivityResult reads it. It is kept in the saved state because the activity can be
	 * recreated while the child activity is open.
	 */
	int replaceImageIndex;
	/**
	 * Taken from pageItem.data on first creation and carried through the saved state.
	 */
	private String itemData;
	/**
	 * Set in onCreate to 1.5 times the screen height and passed to BitmapHeightTransformation, so
	 * a 1920 px tall screen gives 2880.
	 */
	private int targetWidth;

	/**
	 * Holds the image loads and page saves still running, and onDestroy clears them.
	 */
	CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * The items list mirrors the page's images in pager order. Each page's view is the inflated
	 * layout itself, which is why isViewFromObject compares by identity.
	 */
	class PageAdapter extends PagerAdapter
	{
		private final ArrayList<FontDownloadInfo> items = new ArrayList<>();

		private final LayoutInflater inflater;

		PageAdapter(String imagesJson)
		{
			if (imagesJson != null)
			{
				// If the array itself fails to parse, the list stays empty. An exception raised
				// later keeps the items parsed before it.
				try {
					JSONArray array = new JSONArray(imagesJson);
					for (int i = 0; i < array.length(); i++) {
						JSONObject imageItem = (JSONObject)array.opt(i);
						if (imageItem != null) {
							// The JSON keys map onto FontDownloadInfo's fields: value to fileName,
							// webAltText to altText and useShare to shared.
							items.add(new FontDownloadInfo(
									imageItem.optString("folder", ""),
									imageItem.optString("value", ""),
									imageItem.optString("caption", ""),
									imageItem.optString("webAltText", ""),
									imageItem.optBoolean("useShare", false),
									imageItem.optInt("width", 0),
									imageItem.optInt("height", 0)));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			FontDownloadInfo imageItem = getItem(position);

			RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_page_image_detail, container, false);
			
			final TouchImageView imageView = layout.findViewById(R.id.imgView);
			final TextView txtCaption = layout.findViewById(R.id.txtCaption);

			// Each instantiated page shows the bar, and loadImage's error path or the Glide
			// callbacks hide it again.
			progressBar.setVisibility(View.VISIBLE);

			String caption = imageItem.caption;
			// A null or empty caption hides the caption view entirely.
			if (caption != null && !caption.isEmpty())
			{
				txtCaption.setVisibility(View.VISIBLE);
				txtCaption.setText(imageItem.caption);
			} else {
				txtCaption.setVisibility(View.GONE);
			}

			loadImage(imageItem.fileName, imageView);

			container.addView(layout, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

			return layout;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
			// pages. This is how additions, removals and updates become visible, and each rebuild
			// reloads the images.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}

		int addItem(String folder, String fileName, String caption, String webAltText, boolean useShare, int width, int height)
		{
			items.add(new FontDownloadInfo(folder, fileName, caption, webAltText, useShare, width, height));
			notifyDataSetChanged();
			// The returned index is that of the appended item, so with 3 items it returns 3 for
			// onActivityResult to show.
			return items.size() - 1;// index added
		}

		FontDownloadInfo getItem(int index)
		{
			return items.get(index);
		}
		
		void removeItem(int index)
		{
			items.remove(index);
			notifyDataSetChanged();
		}
		
		/**
		 * The stored object is changed in place, and set puts the same reference back. The
		 * parameter order differs from addItem, with width and height coming before caption.
		 */
		void updateItem(int index, String folder, String fileName, int width, int height, String caption, String webAltText, boolean useShare)
		{
			FontDownloadInfo imageItem = items.get(index);
			imageItem.folder = folder;
			imageItem.fileName = fileName;
			imageItem.width = width;
			imageItem.height = height;
			imageItem.caption = caption;
			imageItem.altText = webAltText;
			imageItem.shared = useShare;
			items.set(index, imageItem);
			notifyDataSetChanged();
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_page_image);

		final int maxImageSize = (int)(getResources().getDisplayMetrics().heightPixels * 1.5);
		targetWidth = maxImageSize;

		pageItem = getIntent().getParcelableExtra("EXTRA_PAGE_ITEM");

		boolean editMode = getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);
		int pageIndex = getIntent().getIntExtra("EXTRA_POSITION", 0);

		// On first creation the intent's page item is used. After recreation the bundle's copy
		// replaces it, because edits made since launch exist only there. pageIndex always comes
		// from the intent, so recreation returns to the launch page.
		if (savedInstanceState == null) {
			itemData = pageItem.data;
		}
		else {
			replaceImageIndex = savedInstanceState.getInt("REPLACE_IMAGE_ID");
			itemData = savedInstanceState.getString("ITEM_DATA");
			PageEntry restoredItem = savedInstanceState.getParcelable("PAGE_ITEM");
			if (restoredItem != null) {
				pageItem = restoredItem;
			}
		}

		// The images are parsed from the current page item, which after recreation is the one
		// restored from the bundle.
		JSONObject data = pageItem.getDataJson();
		// A missing key yields an empty string, which fails to parse as an array and leaves the
		// adapter empty.
		String imagesJson = data.optString("images");

		adapter = new PageAdapter(imagesJson);

		progressBar = findViewById(R.id.progressBar);

		adapter = new PageAdapter(imagesJson);

		viewPager = findViewById(R.id.viewPager);
		if (viewPager != null)
		{
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(pageIndex);
			viewPager.setPageTransformer(true, new ViewPagerTransformer());
		}

		Toolbar toolbar = findViewById(R.id.toolbar_page);
		if (toolbar != null)
		{
			toolbar.inflateMenu(R.menu.menu_page_image);
			Menu menu = toolbar.getMenu();
			// Without edit mode, the edit, image and delete actions are hidden, and the navigation
			// icon becomes close instead of back.
			if (!editMode) {
				menu.findItem(R.id.action_edit).setVisible(false);
				menu.findItem(R.id.action_image).setVisible(false);
				menu.findItem(R.id.action_delete_image).setVisible(false);
			}
			toolbar.setNavigationIcon(editMode ? R.drawable.ic_arrow_back_white_24dp : R.drawable.ic_close_white_24dp);
			// The activity is passed both as the page activity and as the host used for dialogs
			// and intents.
			toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(this, this));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// This disposes every image load and page save still pending.
		disposables.clear();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("REPLACE_IMAGE_ID", replaceImageIndex);
		outState.putString("ITEM_DATA", itemData);
		// Saving the current page item keeps changes made in this session after recreation.
		if (pageItem != null) {
			outState.putParcelable("PAGE_ITEM", pageItem);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * The request code, 18 to add or 19 to replace, decides how onActivityResult handles the
	 * returned image extras.
	 */
	final void openImageMenu(int requestCode)
	{
		Intent intent = new Intent(PageListImageActivity.this, ImageActivity.class);
		intent.setAction("IMAGE_MENU");
	
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The file is looked up by name under the app's external pictures directory on an IO thread,
	 * and the application context is captured for that thread. A found file goes to showImage on
	 * the main thread; a missing one only hides the progress bar.
	 */
	private void loadImage(String fileName, TouchImageView imageView)
	{
		Context appContext = getApplicationContext();

		disposables.add(
				Single.create(new SingleOnSubscribe<File>() {
					@Override
					public void subscribe(SingleEmitter<File> emitter) {
						File file = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
						if (file.exists()) {
							emitter.onSuccess(file);
						} else {
							emitter.onError(new Exception());
						}
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<File>() {
					@Override
					public void accept(File file)
					{
						showImage(file, imageView);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable)
					{
						progressBar.setVisibility(View.GONE);
					}
				})
		);
	}

	private void showImage(File file, final TouchImageView imageView)
	{				
		// Glide is not started for a destroyed activity.
		if (imageView != null && !StringUtils.isDestroyed(this))
		{
			// Both callbacks return false, so Glide still places the image or applies its own
			// failure handling, and each path hides the bar.
			GlideUtil.withContext(this).load(file).transform(new BitmapHeightTransformation(targetWidth)).listener(new RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
				{
					progressBar.setVisibility(View.GONE);
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
				{
					// The zoom is reset to 1 for the newly loaded image.
					imageView.setZoom(1f);
					progressBar.setVisibility(View.GONE);
					return false;
				}
			}).into(imageView);
		}
	}
	
	/**
	 * This only sets the result and does not finish. It is called after each successful change, so
	 * the latest page item is returned whenever the activity closes.
	 */
	final void returnPageItem(PageEntry item)
	{
		Intent intent = new Intent();
		intent.putExtra("EXTRA_PAGE_ITEM", item);
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Every finish, including the one from DeleteConfirmListener, gets the fade and slide exit
		// animation.
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Only the caption, alt text and share flag change. The image is found by its current
			// file name, and its folder, file and size are passed through unchanged.
			case 9:// update data properties of current image
				if (resultCode == Activity.RESULT_OK)
				{	
					String caption = data.getStringExtra("caption");
					String webAltText = data.getStringExtra("webAltText");
					boolean useShare = data.getBooleanExtra("useShare", false);

					FontDownloadInfo currentImage = adapter.getItem(replaceImageIndex);
					pageItem = ImageItems.updateImage(this.pageItem, currentImage.fileName,
														currentImage.folder,
														currentImage.fileName,
														currentImage.width,
														currentImage.height,
														caption,
														webAltText,
														useShare);
					// A null result skips the save, the returned result and the adapter update.
					if (pageItem != null)
					{
						disposables.add(FontTaskFactory.savePageAsync(this, pageItem));
						returnPageItem(pageItem);
						adapter.updateItem(replaceImageIndex, currentImage.folder, currentImage.fileName, currentImage.width, currentImage.height, caption, webAltText, useShare);
					}									
				}				
				break;
			
			case 18:// add an image
				{
					if (resultCode == Activity.RESULT_OK)
					{
						String folder = data.getStringExtra("EXTRA_IMAGE_FOLDER");
						String imageFileName = data.getStringExtra("EXTRA_IMAGE_FILENAME");
						int width = data.getIntExtra("EXTRA_IMAGE_WIDTH", 0);
						int height = data.getIntExtra("EXTRA_IMAGE_HEIGHT", 0);

						// The bar is hidden again when the rebuilt pages finish loading their
						// images.
						progressBar.setVisibility(View.VISIBLE);

						pageItem = ImageItems.addImage(this.pageItem, folder, imageFileName, width, height);
						if (pageItem != null)
						{
							disposables.add(FontTaskFactory.savePageAsync(this, pageItem));
							returnPageItem(pageItem);
							// update stored list and return index
							int index = adapter.addItem(folder, imageFileName, null, null, false, width, height);
							viewPager.setCurrentItem(index);
						}
					}
				}
				break;
				
			// The new folder, file and size replace the old ones, and the caption, alt text and
			// share flag carry over. The old file name is read before updateItem changes the same
			// object.
			case 19:// replace image (transfer existing data properties)	
				if (resultCode == Activity.RESULT_OK)
				{							
					String folder = data.getStringExtra("EXTRA_IMAGE_FOLDER");
					String imageFilename = data.getStringExtra("EXTRA_IMAGE_FILENAME");
					int imageWidth = data.getIntExtra("EXTRA_IMAGE_WIDTH", 0);
					int imageHeight = data.getIntExtra("EXTRA_IMAGE_HEIGHT", 0);
					FontDownloadInfo currentImage = adapter.getItem(replaceImageIndex);
					pageItem = ImageItems.updateImage(this.pageItem, currentImage.fileName, folder, imageFilename, imageWidth, imageHeight, currentImage.caption, currentImage.altText, currentImage.shared);
					if (pageItem != null)
					{
						disposables.add(FontTaskFactory.savePageAsync(this, pageItem));
						returnPageItem(pageItem);
						adapter.updateItem(replaceImageIndex, folder, imageFilename, imageWidth, imageHeight, currentImage.caption, currentImage.altText, currentImage.shared);
					}
				}
				break;
		}
	}
}
