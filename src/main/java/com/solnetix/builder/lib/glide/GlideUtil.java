package com.solnetix.builder.lib.glide;

import android.content.Context;

@SuppressWarnings("unused")
final public class GlideUtil {

    /**
     * Casts Glide's manager; this only holds while the module makes Glide create
     * ImageRequestManager instances.
     */
    static public ImageRequestManager withContext(Context context) {

        return (ImageRequestManager)com.bumptech.glide.d_2.t(context);

    }


    /**
     * Fragment variant of withContext, with the same cast assumption.
     */
    static public ImageRequestManager withFragment(androidx.fragment.app.d_2 fragment) {

        return (ImageRequestManager)com.bumptech.glide.d_2.u(fragment);

    }


}
