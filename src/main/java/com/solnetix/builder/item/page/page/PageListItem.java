/*
 * Renders one page row in a PageList and routes taps to an ItemActionListener. onBind picks the
 * row's look from the page flags and data JSON. A pinned entry is shown as the templates folder, a
 * template shows its own icon and no forward button, and other pages show only their title. Taps
 * open a folder by the short hash of the ref, or open the page by ref and pageId; a long press
 * starts a drag.
 */
package com.solnetix.builder.item.page.page;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

public class PageListItem extends PageItemController {

	private final ItemViews holder;

	/**
	 * onBind casts getListener() to this type, so the controller must be built with an
	 * implementation of it.
	 */
	public interface ItemActionListener extends PageItemListener {
		void openPage(String url, String cacheId);
		void openFolder(String url);
	}

	@Override
	public View getItemView() {
		return this.holder.itemView;
	}

	public PageListItem(Context context, PageList view, ItemActionListener listener) {
		super(view, listener);

		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.fragment_page_list_item_page, view, false);

		this.holder = new ItemViews(layout);
	}

	@Override
	public void onBind(Context context, boolean isOwner) {
		// A pinned entry is treated as a folder. It shows the templates label and folder icon
		// instead of its stored title, and a tap opens it as a folder.
		boolean isFolder = this.item.getPageFlags().isPinned();
		String subtype = this.item.getDataJson().optString("subtype");
		boolean isTemplate = subtype != null && subtype.equals("template");

		if ( isTemplate ) {
			this.holder.forwardButton.setVisibility(View.GONE);
		}
		else {
			this.holder.forwardButton.setVisibility(View.VISIBLE);
			this.holder.forwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if ( getListener() != null ) {
						((ItemActionListener) getListener()).openFolder(PageHelper.shortHash(PageListItem.this.item.ref));
					}
				}
			});
		}

		this.holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( getListener() != null ) {
					if ( isFolder ) {
						((ItemActionListener) getListener()).openFolder(PageHelper.shortHash(PageListItem.this.item.ref));
					}
					else {
						((ItemActionListener) getListener()).openPage(PageListItem.this.item.ref, PageListItem.this.item.pageId);
					}
				}
			}
		});

		if ( isFolder ) {
			this.holder.titleView.setText(R.string.templates);

			this.holder.iconView.setVisibility(View.VISIBLE);
			this.holder.iconView.setImageResource(R.drawable.ic_folder_special_black_24dp);
		}
		else {
			String title = this.item.getDataJson().optString("title", "");

			if ( isTemplate ) {
				// Template rows load their own icon tinted dark grey, falling back to the document
				// drawable. The load is handed to the list's addDisposable.
				pageList.addDisposable(ImageLoader.bindIconObjectWithFallback(context, this.item.getDataJson(), this.holder.iconView, Color.DKGRAY, R.drawable.ic_description_black_48dp));
			}
			else {
				// INVISIBLE keeps the icon's space, so titles line up with rows that do show an
				// icon.
				this.holder.iconView.setVisibility(View.INVISIBLE);
			}

			this.holder.titleView.setText(title);
		}

		// The private marker appears only for the owner, and only when the page's default flag is
		// set.
		if ( this.item.getPageFlags().isDefault() && isOwner ) {
			this.holder.privateIcon.setVisibility(View.VISIBLE);
		}
		else {
			this.holder.privateIcon.setVisibility(View.GONE);
		}

		// A long press starts a drag carrying this item's type and consumes the event.
		this.holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				PageDragListener.startItemDragDefaultColor(view, PageListItem.this.item.type);

				return true;
			}
		});
	}

	private class ItemViews extends ItemViewHolder {
		final ViewGroup itemLayout;
		final TextView titleView;
		final ImageView privateIcon;
		final ImageView forwardButton;
		final ImageView iconView;

		ItemViews(View v) {
			super(v);

			this.itemLayout = v.findViewById(R.id.divItem);
			this.titleView = v.findViewById(R.id.txtTitle);
			this.privateIcon = v.findViewById(R.id.imgPrivate);
			this.forwardButton = v.findViewById(R.id.btnForward);
			this.iconView = v.findViewById(R.id.icon);
		}
	}
}
