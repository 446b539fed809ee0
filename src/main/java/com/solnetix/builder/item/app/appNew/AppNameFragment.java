/*
 * Shows the first step of creating a website, where the user types the website name. It sends each
 * edit and the final confirmation to the host activity through callbacks. AppSession decides the
 * layout. With an app id set, it shows a toolbar with back navigation and a button leading to the
 * templates. Without one, it shows a title, terms, a sign-in or sign-out row and a free-trial link
 * to PriceActivity. The OK button and the keyboard's Done action both run the same empty-name
 * check before onNameConfirmed.
 */
package com.solnetix.builder.item.app.appNew;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ConfirmDialogHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.account.PriceActivity;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

public class AppNameFragment extends AppNewFragment
{
    /**
     * Set in onCreateView and read by submitName and the text watcher, so both work only after the
     * view exists.
     */
    private TextInputLayout nameLayout;

    public static AppNameFragment newInstance()
    {
        return new AppNameFragment();
    }

    /**
     * Reads the text through StringUtils.getText. An empty name puts the required error on the
     * layout and stays on this step; otherwise the host moves on to the template step.
     */
    private void submitName()
    {
        if (StringUtils.isEmpty(StringUtils.getText(nameLayout)))
        {
            this.nameLayout.setError(getString(R.string.required));
        }
        else
        {
            this.callbacks.onNameConfirmed();
        }
    }

    private void openPrice()
    {
        // Opens PriceActivity on top of the host activity. The host is not finished, so going back
        // returns to this step.
        startActivity(new Intent(getActivity(), PriceActivity.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_app_new_name, container, false);

        // An app id means this step is reached with an app already selected. When there is no app
        // id, a user id chooses between the sign-out row and the sign-in row.
        AppSession session = AppSession.getInstance(getContext());

        Toolbar toolbar = view.findViewById(R.id.toolbar_page);
        ViewGroup titleLayout = view.findViewById(R.id.divTitle);
        TextView termsText = view.findViewById(R.id.txtTerms);
        Button okButton = view.findViewById(R.id.btnOk);
        ViewGroup signLayout = view.findViewById(R.id.divSign);
        ViewGroup priceLayout = view.findViewById(R.id.divPrice);

        if (session.getAppId() != null)
        {
            // an app is already selected: no sign in or price section here
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (getActivity() != null)
                    {
                        // The toolbar arrow acts like the system back key. The check covers a
                        // click that arrives after the fragment is detached.
                        getActivity().onBackPressed();
                    }
                }
            });

            okButton.setText(R.string.choose_template);
            titleLayout.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            signLayout.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        }
        else
        {
            okButton.setText(R.string.create_website);
            toolbar.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);

            // terms of service
            termsText.setVisibility(View.VISIBLE);
            // LinkMovementMethod is what makes the links in the HTML terms text respond to taps.
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            termsText.setText(StringUtils.fromHtml(getResources().getString(R.string.new_account_terms)));

            signLayout.setVisibility(View.VISIBLE);
            TextView signText = signLayout.findViewById(R.id.txtSign);
            TextView signAction = signLayout.findViewById(R.id.txtSignAction);

            if (session.getUserId() != null)
            {
                // The user name is put into the signed_as format string before the result is
                // parsed as HTML.
                signText.setText(StringUtils.fromHtml(getResources().getString(R.string.signed_as, session.getUserName())));
                signAction.setText(R.string.logout);
                signAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Sign-out is confirmed first. The Runnable given to
                        // ConfirmDialogHelper.confirm calls onSignOut only if the fragment is
                        // still attached, because onDetach sets callbacks to null.
                        ConfirmDialogHelper.confirm(getContext(), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (callbacks != null)
                                {
                                    callbacks.onSignOut();
                                }
                            }
                        });
                    }
                });
            }

            else
            {
                signText.setText(R.string.already_member);
                signAction.setText(R.string.signin);
                signAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (callbacks != null)
                        {
                            // The host starts SignActivity for a result and closes itself when
                            // that activity returns status 1 or 2.
                            callbacks.onSignIn();
                        }
                    }
                });
            }

            // price and trial
            priceLayout.setVisibility(View.VISIBLE);
            TextView priceText = priceLayout.findViewById(R.id.txtPrice);
            // The two-argument Html.fromHtml exists only from API 24 (N); older devices use the
            // single-argument form.
            priceText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    Html.fromHtml(getString(R.string.free_trial), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.free_trial)));
            priceText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openPrice();
                }
            });
        }

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submitName();
            }
        });

        this.nameLayout = view.findViewById(R.id.edtName);
        EditText nameET = this.nameLayout.getEditText();

        if (nameET != null)
        {
            // Hint animation is off while the stored name is filled in, so the floating label goes
            // straight to its raised place instead of animating. It is turned back on for the
            // user's own edits.
            this.nameLayout.setHintAnimationEnabled(false);
            if (this.callbacks != null)
            {
                // No watcher is attached yet, so filling in the stored name does not send it back
                // through setAppName.
                nameET.setText(this.callbacks.getAppName());
            }
            this.nameLayout.setHintAnimationEnabled(true);

            nameET.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence seq, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence seq, int start, int count, int after)
                {
                    if (callbacks != null)
                    {
                        // Each change goes to the host at once, which caches it, so the name
                        // outlasts leaving and reopening the flow without pressing OK.
                        callbacks.setAppName(seq.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    nameLayout.setError(null);
                }
            });

            nameET.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent)
                {
                    if (action == EditorInfo.IME_ACTION_DONE)
                    {
                        submitName();
                    }

                    // Returning false lets the editor's default Done handling run too, such as
                    // closing the keyboard.
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the keyboard whenever this step leaves the foreground, for example when the
        // template step replaces it.
        StringUtils.hideKeyboard(getActivity());
    }
}
