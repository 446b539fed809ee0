/*
 * Deletes the image on the pager's current page once the user confirms. It removes the image from
 * the page item, saves the page, drops it from the adapter and sets the activity result, then
 * closes the activity if no image is left.
 */
package com.solnetix.builder.item.page.image;

import android.content.DialogInterface;
import android.view.View;

import com.solnetix.builder.common.FontDownloadInfo;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageItems;
import com.solnetix.builder.common.PageEntry;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final ToolbarMenuListener menuListener;

	DeleteConfirmListener(ToolbarMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// While the bar is visible, ToolbarMenuListener ignores every action, so no other change
		// can start during the delete.
		menuListener.pageActivity.progressBar.setVisibility(View.VISIBLE);

		int imageIndex = menuListener.pageActivity.viewPager.getCurrentItem();
		FontDownloadInfo imageInfo = menuListener.pageActivity.adapter.getItem(imageIndex);

		// The image is found by file name, and a null result skips the save, the adapter change
		// and the result.
		PageEntry pageItem = ImageItems.removeImage(menuListener.pageActivity.pageItem, imageInfo.fileName);
		if (pageItem != null) {
			menuListener.pageActivity.pageItem = pageItem;

			menuListener.pageActivity.disposables.add(FontTaskFactory.savePageAsync(menuListener.hostActivity, menuListener.pageActivity.pageItem));

			menuListener.pageActivity.adapter.removeItem(imageIndex);

			menuListener.pageActivity.returnPageItem(menuListener.pageActivity.pageItem);

			// The result is already set, so the caller still gets the page item without its last
			// image.
			if (menuListener.pageActivity.adapter.getCount() == 0) {
				menuListener.pageActivity.finish();
			}
		}
	}
}
