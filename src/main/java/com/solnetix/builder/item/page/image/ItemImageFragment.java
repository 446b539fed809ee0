/*
 * Edits the caption, web alt text and share flag of one image. onCreateView fills the inputs from
 * the host activity's intent extras. The toolbar navigation button then sends the edited values
 * back under the same keys, "caption", "webAltText" and "useShare", with RESULT_OK and finishes
 * the activity. PageListImageActivity reads these keys for request 9. The progress bar starts
 * hidden, and once shown it blocks a second save.
 */
package com.solnetix.builder.item.page.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

public class ItemImageFragment extends Fragment
{
	private ProgressBar progressBar;
	private TextInputLayout captionInput;
	private TextInputLayout webAltTextInput;
	private CheckBox shareCheckBox;

	/**
	 * The values are read before the progress bar is shown, and showing it makes later navigation
	 * taps return early. Without an attached activity nothing is returned, and the bar simply
	 * stays visible.
	 */
	private void saveAndFinish()
	{
		String caption = StringUtils.getText(captionInput);
		String webAltText = StringUtils.getText(webAltTextInput);
		boolean useShare = shareCheckBox.isChecked();

		setProgressVisible(true);

		Intent intent = new Intent();
		intent.putExtra("caption", caption);
		intent.putExtra("webAltText", webAltText);
		intent.putExtra("useShare", useShare);

		if (getActivity() != null) {
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	private void setProgressVisible(boolean visible)
	{
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_page_item_image, container, false);

		Toolbar toolbar = root.findViewById(R.id.toolbar_item);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// This guard stops a second tap from sending the result twice.
				if (progressBar.getVisibility() == View.VISIBLE) {
					return;
				}

				saveAndFinish();
			}
		});
		TextView txtTitle = toolbar.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.image);
		
		captionInput = root.findViewById(R.id.edtCaption);
		webAltTextInput = root.findViewById(R.id.edtWebAltText);
		shareCheckBox = root.findViewById(R.id.chkImgShare);

		// If no activity is attached, the inputs stay empty and the checkbox stays unchecked.
		if (getActivity() != null)
		{
			Intent intent = getActivity().getIntent();
			StringUtils.setText(captionInput, intent.getStringExtra("caption"));
			StringUtils.setText(webAltTextInput, intent.getStringExtra("webAltText"));
			shareCheckBox.setChecked(intent.getBooleanExtra("useShare", false));
		}

		// The click listener reads this field only when tapped, so assigning it after the listener
		// is set up works. setProgressVisible dereferences the bar, so the bar must be assigned
		// before that call.
		progressBar = root.findViewById(R.id.progressBar);
		setProgressVisible(false);

		return root;
	}
}
