/*
 * Shows a menu link page item either as a plain text row or as a bordered button, and wires up its
 * tap, edit and drag actions. The constructor inflates the layout once and caches its views in
 * ItemViews. onBind can then run many times on those same views, so it clears old listeners,
 * backgrounds and icon placement before applying the item's data and style JSON. Font style is
 * resolved from the item together with the page list's extra JSON.
 */
package com.solnetix.builder.item.menu.linker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.ColorResolver;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

import org.json.JSONObject;

public class PageMenuLinkerItem extends PageItemController {

	private final ItemViews views;

	public PageMenuLinkerItem(Context context, PageList pages, PageItemController.PageItemListener listener){
		super(pages,listener);
		View view = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_menu_linker,pages,false);
		views = new ItemViews(view);
	}

	/**
	 * Must run after onBind clears the long-click listeners, otherwise the drag listener set here
	 * would be wiped.
	 */
	private void bindActions(boolean edit, boolean btn) {
		if (!edit) {
			views.editButton.setVisibility(View.GONE);
			views.editButton.setOnClickListener(null);
			return;
		}
		// With no listener the method returns early, leaving the edit button as it was before this
		// call.
		if (getListener() == null) {
			return;
		}
		views.editButton.setVisibility(View.VISIBLE);
		views.editButton.setOnClickListener(v -> getListener().isItemAllowed(pageList,item,null));

		View.OnLongClickListener longC = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The drag always starts from the container, even when the long press lands on the
				// button divider.
				PageDragListener.startItemDragDefaultColor(views.container,item.type);
				return true;
			}
		};
		if (btn) {
			views.divider.setOnLongClickListener(longC);
		}else {
			views.container.setOnLongClickListener(longC);
		}

	}

	@Override
	public void onBind(Context context, boolean edit) {


        // Re-reads everything from the item JSON on each bind, so views reused from an earlier
        // bind are overwritten.
        JSONObject configs = pageList.getCallback().getExtraJson();

		String title = item.getDataJson().optString("title", "");
        String iconName = item.getDataJson().optString("icon", "");
		// A missing clickType gives an empty string, which is not "NO", so a listener is still
		// attached; it does nothing when clickData is null or the type matches no case.
		String clickType = item.getDataJson().optString("clickType");
		JSONObject clickData = item.getDataJson().optJSONObject("clickData");
		boolean btn = item.getDataJson().optBoolean("isButton", false);


        String align = item.getStyleJson().optString("alignment", "ALIGN_CENTER");


        FontStyle fontStyle = ColorResolver.resolveFontStyle(item,configs);


		int bgColor = 0, fontColor;
		// border and corner stay null unless btn is true; the switches on them below run only in
		// the button branch, so they never see null.
		String border = null, corner = null;

        if (btn) {
            String bghex = item.getStyleJson().optString("background-color", null);
            // A missing background color leaves bgColor at 0.
            bgColor = bghex != null ? getInt(bghex) : 0;
            fontColor = getInt(fontStyle.color);
            border = item.getStyleJson().optString("border", "BORDER_SMALL");
            corner = item.getStyleJson().optString("corner", "CORNER_ROUNDED_MEDIUM");
        }else {
            fontColor = getInt(fontStyle.color);
        }

		views.title.setText(title);
		views.title.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
		notifyTextBound(context, fontStyle, views.title);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) views.title.getLayoutParams();
		// Any value other than left or right centers the title.
		switch (align) {
			case "ALIGN_LEFT":
				params.gravity = Gravity.LEFT;
				break;
			case "ALIGN_RIGHT":
				params.gravity = Gravity.RIGHT;
				break;
			default:
				params.gravity = Gravity.CENTER;
				break;
		}

        // All three icon slots are hidden first, so only the one chosen below is shown.
        views.topIconContainer.setVisibility(View.GONE);
        views.leftIconContainer.setVisibility(View.GONE);
        views.rightIconContainer.setVisibility(View.GONE);

		if(!iconName.isEmpty()){

			// The icon view is created on the first bind that needs it. After that it is detached
			// from its old parent, because a view with a parent cannot be added to another
			// container.
			if(views.icon == null){
				views.icon = new ImageView(context);
				views.icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}else {
				((ViewGroup)views.icon.getParent()).removeView(views.icon);
			}

            FrameLayout container;
            switch (align){
                // default sits before the center case, so an unknown alignment falls through to
                // the top container.
                default:
                case "ALIGN_CENTER":{
                    container = views.topIconContainer;
                    break;
                }
                case "ALIGN_LEFT":{
                    container = views.leftIconContainer;
                    break;
                }
                case "ALIGN_RIGHT":{
                    container = views.rightIconContainer;
                    break;
                }
            }
            container.addView(views.icon);
            container.setVisibility(View.VISIBLE);
            // fontColor is passed so the icon gets the same color as the text.
            pageList.addDisposable(ImageLoader.bindIconObject(context,item.getDataJson(), views.icon, fontColor));
		}

		// Reused views may still carry listeners from an earlier bind. Both views are reset here,
		// and only the one that matches btn gets the new listener.
		views.divider.setOnClickListener(null);
		views.divider.setOnLongClickListener(null);
		views.divider.setClickable(false);
		views.divider.setLongClickable(false);
		views.container.setOnClickListener(null);
		views.container.setOnLongClickListener(null);
		views.container.setClickable(false);
		views.container.setLongClickable(false);
		if (!clickType.equals("NO")) {
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(clickData == null){
						return;
					}
					switch (clickType){
						case "LINK":{
							StringUtils.openUrl(view.getContext(), clickData.optString("value"));
							break;
						}
						case "LINKPAGE":{
							if(getListener() != null){
								// Missing aliases are passed as null.
								getListener().onAttributeChanged(clickData.optString("pageAlias", null),
                                        clickData.optString("sectionAlias", null));
							}
							break;
						}
						case "EMAIL":{
							// The address is wrapped in a one-element recipient array.
							StringUtils.sendEmail(view.getContext(),new String[]{clickData.optString("value")}, clickData.optString("emailSubject"),clickData.optString("emailBody"));
							break;
						}
						case "PHONE":{
							StringUtils.callPhone(view.getContext(),clickData.optString("value"));
							break;
						}
					}
				}
			};
			if (btn) {
				views.divider.setOnClickListener(clickListener);
			}else {
				views.container.setOnClickListener(clickListener);
			}
        }

		float density = context.getResources().getDisplayMetrics().density;

		if (btn) {
			Drawable tdrawable = ContextCompat.getDrawable(context, R.drawable.btn_page);
			if (tdrawable != null){
                // mutate() gives this item its own drawable state, so the color, stroke and radius
                // changes are not shared with other uses of the same resource.
                tdrawable = tdrawable.mutate();
                GradientDrawable drawable;
                if (tdrawable instanceof RippleDrawable){
                    // The shape is taken from the first layer of a RippleDrawable, or used
                    // directly otherwise.
                    drawable = (GradientDrawable) ((RippleDrawable) tdrawable).getDrawable(0);
                }else {
                    drawable = (GradientDrawable) tdrawable;
                }

                drawable.setColor(bgColor);
			
				// Maps the border name to an index. BORDER_SMALL maps to 3, which has no case in
				// the width switch, so it keeps the 1.5dp default, as does any unknown name.
				int b = -1;
				switch (border) {
					case "BORDER_SMALL":
						b = 3;
						break;
					case "BORDER_MEDIUM":
						b = 0;
						break;
					case "BORDER_LARGE":
						b = 1;
						break;
					case "BORDER_NO":
						b = 2;
						break;
				}
				// Stroke width in dp for the border style
				float width = 1.5f;
				switch (b) {
					case 0: width = 3; break;
					case 1: width = 5; break;
					case 2: width = 0; break;
				}
				// For example, BORDER_MEDIUM gives 3dp, which is 6px at density 2.0. The stroke
				// uses the text color.
				drawable.setStroke((int) (width * density), fontColor);

				float radius = 15;
				b = -1;
				// An unknown corner name leaves b at -1 and the radius at 15dp.
				// CORNER_ROUNDED_LARGE gives 150dp.
				switch (corner) {
					case "CORNER_ROUNDED_SMALL":
						b = 0;
						break;
					case "CORNER_ROUNDED_MEDIUM":
						b = 3;
						break;
					case "CORNER_ROUNDED_LARGE":
						b = 1;
						break;
					case "CORNER_SQUARE":
						b = 2;
						break;
				}
				switch (b) {
					case 0: radius = 5;  break;
					case 1: radius = 150; break;
					case 2: radius = 0; break;
					case 3: radius = 15; break;
				}
				// At density 3.0 the default 15dp radius becomes 45px.
				drawable.setCornerRadius((int) (radius * density));

				views.divider.setBackground(tdrawable);
			}

			// Button padding is 12dp top and bottom and 16dp left and right.
			int h = (int) (12 * density);
			int w = (int) (16 * density);
			views.divider.setPadding(w,h,w,h);

		}else {
			// The non-button path removes the button background and padding left from an earlier
			// bind and gives the container the ripple background instead.
			views.divider.setBackground(null);
			views.divider.setPadding(0,0,0,0);
			views.container.setBackgroundResource(R.drawable.ripple_back);
		}

		bindActions(edit, btn);


	}

	@Override
	public View getItemView() {
		return views.itemView;
	}

	/**
	 * Caches the views found once in the inflated layout. icon is not final because it is created
	 * lazily in onBind.
	 */
	private class ItemViews extends ItemViewHolder{

		final ImageView editButton;
		final LinearLayout container;
		final LinearLayout divider;
		final TextView title;
		final FrameLayout topIconContainer;
        final FrameLayout leftIconContainer;
		final FrameLayout rightIconContainer;
        ImageView icon;

		ItemViews(View view){
			super(view);

            editButton = view.findViewById(R.id.btnItemEdit);
            // Starts hidden until bindActions shows it in edit mode.
            editButton.setVisibility(View.GONE);
            container = view.findViewById(R.id.container);
            divider = view.findViewById(R.id.divItem);
            title = view.findViewById(R.id.txtTitle);
            topIconContainer = view.findViewById(R.id.container_icon_top);
            leftIconContainer = view.findViewById(R.id.container_icon_left);
            rightIconContainer = view.findViewById(R.id.container_icon_right);
		}
	}
}
