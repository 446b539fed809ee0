/*
 * Second step: pages through templates in a ViewPager, loads each preview image with Glide, and
 * reports the chosen template to the host. Template names come from a string array resource and
 * previews from a base URL resource, both read into static fields in onCreate before the adapter
 * uses them. The entry "{BLANK}" stands for an empty site. Its page shows a text instead of an
 * image, and choosing it sends a null template with color 10. Any other entry sends its own name
 * with color -1. Arrow buttons move one page at a time and are hidden at the ends.
 */
package com.solnetix.builder.item.app.appNew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.lib.ViewPagerTransformer;
import com.solnetix.builder.lib.glide.GlideUtil;
import com.solnetix.wb.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class TemplatesFragment extends AppNewFragment
{
    /**
     * Static and reloaded in onCreate, so all instances share the last loaded array.
     */
    private static String[] templateNames;
    /**
     * Prefix for preview URLs: a template named t loads from templateBaseUrl + "/t.png".
     */
    private static String templateBaseUrl;

    private ViewPager pager;
    private ImageView previousButton;
    private ImageView nextButton;
    private Button chooseButton;
    /**
     * Created in onCreateView, and goToNextTemplate reads its count, so the arrows work only once
     * the view is built.
     */
    private TemplatePagerAdapter adapter;

    private void chooseCurrentTemplate()
    {
        // Assumes the pager was set up; onCreateView returns early with no pager when callbacks or
        // getActivity() is null.
        String template = templateNames[this.pager.getCurrentItem()];

        // A null entry is ignored, and nothing is sent once the fragment is detached.
        if (template != null && this.callbacks != null)
        {
            if (!template.equals("{BLANK}"))
            {
                AnalyticsEvents.newWebsiteChooseTpl(getContext(), template);

                if (this.callbacks != null)
                {
                    // Color -1 goes with a named template; the host passes it on to
                    // DownloadAppActivity as EXTRA_APP_COLOR.
                    this.callbacks.onTemplateSelected(template, -1);
                }
            }
            else
            {
                AnalyticsEvents.newWebsiteChooseTpl(getContext(), "blank");

                if (this.callbacks != null)
                {
                    this.callbacks.onTemplateSelected(null, 10);
                }
            }
        }
    }

    public static TemplatesFragment newInstance()
    {
        return new TemplatesFragment();
    }

    private void goToNextTemplate()
    {
        int index = this.pager.getCurrentItem();

        // With 4 templates the last index is 3, so from index 3 a tap does nothing.
        if (index < this.adapter.getCount() - 1)
        {
            this.pager.setCurrentItem(index + 1);
        }
    }

    private void goToPreviousTemplate()
    {
        int index = this.pager.getCurrentItem();

        // Stops at index 0, which has no previous page.
        if (index > 0)
        {
            this.pager.setCurrentItem(index - 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reloaded on each creation, so the static fields hold this fragment's resources before
        // the view and adapter read them.
        templateBaseUrl = getResources().getString(R.string.URL_TEMPLATE);
        templateNames = getResources().getStringArray(R.array.cat_bas);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_app_new_templates, container, false);

        // Without a host listener or activity, the bare layout is returned with no pager, adapter
        // or buttons wired.
        if (this.callbacks == null || getActivity() == null)
        {
            return view;
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar_page);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
            }
        });

        this.adapter = new TemplatePagerAdapter();
        this.pager = view.findViewById(R.id.pager);
        this.pager.setAdapter(TemplatesFragment.this.adapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // onPageScrolled reports the leftmost visible page, so the arrows update during a
                // swipe. With 5 templates, position 4 hides next and position 0 hides previous.
                // INVISIBLE keeps their space in the layout.
                nextButton.setVisibility(position < adapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
                previousButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // The true flag draws pages in reverse order while ViewPagerTransformer is applied to them
        // during scrolls.
        this.pager.setPageTransformer(true, new ViewPagerTransformer());

        this.previousButton = view.findViewById(R.id.btnPrevious);
        this.previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goToPreviousTemplate();
            }
        });

        this.nextButton = view.findViewById(R.id.btnNext);
        this.nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goToNextTemplate();
            }
        });

        this.chooseButton = view.findViewById(R.id.btnChoose);
        this.chooseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                chooseCurrentTemplate();
            }
        });

        return view;
    }

    private class TemplatePagerAdapter extends PagerAdapter
    {
        private final LayoutInflater inflater;

        TemplatePagerAdapter()
        {
            // Takes the fragment's LayoutInflater once, so every page is inflated with the same
            // one.
            this.inflater = getLayoutInflater();
        }

        @Override
        public int getCount()
        {
            // One page per array entry, {BLANK} included.
            return templateNames.length;
        }

        private void loadPreview(String templateName, final ImageView preview, final TextView status)
        {
            Context context = getContext();

            // Skips the load when StringUtils.isDestroyed is true for the context, since Glide
            // refuses loads for a destroyed activity.
            if (StringUtils.isDestroyed(context))
            {
                return;
            }

            String imageURL = templateBaseUrl + "/" + templateName;

            GlideUtil.withContext(context).
                load(imageURL).
                listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        // status is the page's own TextView, so a failure shows the error text on
                        // that page only.
                        status.setText(R.string.error_loading_preview);
                        status.setVisibility(View.VISIBLE);
                        // Returning false in both callbacks lets Glide go on with its normal
                        // handling, such as putting the loaded image into the preview.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        status.setVisibility(View.GONE);
                        return false;
                    }
                }).
                into(preview);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page layout itself as the key, so an identity check
            // matches a page to its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // attachToRoot is false because the page is added to the container below with its own
            // size parameters.
            ViewGroup layout = (ViewGroup)this.inflater.inflate(R.layout.fragment_app_new_templates_detail, container, false);
            String template = templateNames[position];

            final ImageView preview = layout.findViewById(R.id.imgView);
            final TextView status = layout.findViewById(R.id.txtStatus);

            if (!template.equals("{BLANK}"))
            {
                status.setText(R.string.preview_loading);
                status.setVisibility(View.VISIBLE);
                // The ".png" suffix is added here, so array entries hold bare names.
                loadPreview(template + ".png", preview, status);
            }
            else
            {
                status.setText(R.string.blank_website);
                status.setVisibility(View.VISIBLE);
            }

            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return layout;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes every page be rebuilt on notifyDataSetChanged, as no page is
            // kept at its old position.
            return POSITION_NONE;
        }
    }
}
