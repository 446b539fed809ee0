/*
 * Base for both steps. It takes the host activity as AppNewListener on attach, throwing
 * ClassCastException if the host does not implement it, and drops it on detach.
 */
package com.solnetix.builder.item.app.appNew;

import android.content.Context;

import androidx.fragment.app.Fragment;

public class AppNewFragment extends Fragment
{
    protected AppNewListener callbacks;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.callbacks = (AppNewListener)context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.callbacks = null;
    }
}
