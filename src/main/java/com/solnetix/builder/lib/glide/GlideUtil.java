/*
 * Static entry points that return Glide's request manager for a Context or FragmentActivity, cast
 * to ImageRequestManager, which requires Glide to be set up to create that type.
 */
package com.solnetix.builder.lib.glide;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

@SuppressWarnings("unused")
final public class GlideUtil {

    static public ImageRequestManager withContext(Context context) {

        return (ImageRequestManager)Glide.with(context);

    }


    static public ImageRequestManager withFragment(FragmentActivity fragment) {

        return (ImageRequestManager)Glide.with(fragment);

    }


}
