/*
 * Handles the image pager's toolbar actions. Add opens the image menu with request 18, and replace
 * first records the current page in replaceImageIndex and then uses request 19. Delete asks for
 * confirmation and runs DeleteConfirmListener on confirm. Edit records the current page and opens
 * PageItemImageActivity with its caption, alt text and share flag under request 9. While the
 * activity's progress bar is visible, each action is consumed without effect, so no action
 * overlaps a pending load or change.
 */
package com.solnetix.builder.item.page.image;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.common.FontDownloadInfo;
import com.solnetix.wb.R;

class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    final PageListImageActivity pageActivity;
    final Activity hostActivity;
    
    ToolbarMenuListener(PageListImageActivity pageListImageActivity, Activity hostActivity) {
        this.pageActivity = pageListImageActivity;
        this.hostActivity = hostActivity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.action_add_image:
                if (pageActivity.progressBar.getVisibility() == View.VISIBLE) {
                    return true;
                }

                pageActivity.openImageMenu(18);

                return true;

            case R.id.action_replace_image:
                if (pageActivity.progressBar.getVisibility() == View.VISIBLE) {
                    return true;
                }

                // The index must be stored before launching, because onActivityResult uses it to
                // know which image the returned file replaces.
                pageActivity.replaceImageIndex = pageActivity.viewPager.getCurrentItem();
                pageActivity.openImageMenu(19);

                // Unlike the other cases this one breaks, so it reaches the final return false.
                break;

            case R.id.action_delete_image:
                if (pageActivity.progressBar.getVisibility() == View.VISIBLE) {
                    return true;
                }

                AlertDialog dialog = new AlertDialog.Builder(hostActivity).create();
                dialog.setTitle(R.string.remove_this_image);
                Resources resources = hostActivity.getResources();
                // The positive button does the delete, and the negative button only dismisses the
                // dialog.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.confirm), new DeleteConfirmListener(this));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });

                dialog.show();

                return true;

            case R.id.action_edit:
                if (pageActivity.progressBar.getVisibility() == View.VISIBLE) {
                    return true;
                }

                pageActivity.replaceImageIndex = pageActivity.viewPager.getCurrentItem();

                FontDownloadInfo imageInfo = pageActivity.adapter.getItem(pageActivity.replaceImageIndex);

                Intent intent = new Intent(hostActivity, PageItemImageActivity.class);
                intent.putExtra("caption", imageInfo.caption);
                intent.putExtra("webAltText", imageInfo.altText);
                intent.putExtra("useShare", imageInfo.shared);
                // The intent is started from the page activity, so its result arrives in that
                // activity's onActivityResult as request 9.
                pageActivity.startActivityForResult(intent, 9);

                return true;
        }

        // Unhandled ids return false, leaving the event to the toolbar's default handling.
        return false;
    }
}
