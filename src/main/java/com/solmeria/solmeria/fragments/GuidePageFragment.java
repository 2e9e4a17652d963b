/*
 * Renders one page of a user guide by taking the GuideItem at the given position and binding its
 * title, description and image. The item stores resource names, which
 * CommonUtilities.getResourceId turns into string or drawable ids in the app's package. The item
 * list and the activity are supplied only by the three-argument constructor, so with the
 * no-argument constructor items is null, an error is logged and the page stays as inflated.
 */
package com.solmeria.solmeria.fragments;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.GuideItem;

import java.util.List;

public class GuidePageFragment extends ActionbarFragment {
	private static final String TAG = GuidePageFragment.class.getSimpleName();
	BaseActivity activity;
	private int position;
	private List<GuideItem> items;
	Resources resources;
	
	public GuidePageFragment() {
		
	}
	
	@SuppressLint("ValidFragment")
	public GuidePageFragment(BaseActivity activity, int position, List<GuideItem> items) {
		super();
		this.position = position;
		this.items = items;
		this.activity = activity;
		resources = activity.getResources();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_user_guide_page, container, false);
		if(items == null)
		{
			LogHelperApp.e(TAG, "user guide pages are NULL");
		} 
		else
		{
			// position must be a valid index into items, otherwise get throws
			// IndexOutOfBoundsException.
			GuideItem item=items.get(position);
			FontTextView titleView = (FontTextView) rootView.findViewById(R.id.userGuideTitleTextView);
			FontTextView descriptionView = (FontTextView) rootView.findViewById(R.id.userGuideDescriptionTextView);
			ImageView imageView = (ImageView) rootView.findViewById(R.id.tutorialStepImageView);
					
			// item.title is a resource name looked up under type "string", and setText(int) then
			// loads the text for the id that is found.
			titleView.setText(CommonUtilities.getResourceId(rootView.getResources(),item.title,"string", activity.getPackageName()));
			descriptionView.setText(CommonUtilities.getResourceId(rootView.getResources(),item.description,"string", activity.getPackageName()));
			// The image name is looked up under type "drawable", and the drawable is loaded
			// through the activity's resources.
			imageView.setImageDrawable(activity.getResources().getDrawable
					(CommonUtilities.getResourceId(rootView.getResources(),item.image,"drawable",  activity.getPackageName())));
		}
		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
