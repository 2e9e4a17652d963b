/*
 * Renders one tutorial page: a title, a description and an image for the item at a given position
 * in the category's list. The three-argument constructor keeps the activity, position and list in
 * fields and also writes the position and the list, as JSON from SCKFacade.gson, into the
 * arguments. When the system recreates the page with the empty constructor, onCreate rebuilds the
 * fields from those arguments. onCreateView then resolves the item's texts and image as resources
 * looked up by name.
 */
package com.solmeria.solmeria.fragments.tutorial;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.TutorialUserCategoryItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TutorialUserCategoryPageFragment extends ActionbarFragment {

    private static final String logTag = TutorialUserCategoryPageFragment.class.getSimpleName();

    private List<TutorialUserCategoryItem> items;
    private int position;
    BaseActivity baseActivity;
    Resources resources;

    /**
     * The system recreates a page with this constructor; onCreate then reads position and items
     * back from the arguments, and without them onCreateView returns the bare layout.
     */
    public TutorialUserCategoryPageFragment() {}

    /**
     * The arguments repeat what the fields hold, so a recreated instance can rebuild position and
     * items without this constructor.
     */
    @SuppressLint("ValidFragment")
    public TutorialUserCategoryPageFragment(BaseActivity baseActivity, int position, List<TutorialUserCategoryItem> items) {
        this.position = position;
        this.items = items;
        this.baseActivity = baseActivity;
        resources = baseActivity.getResources();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("items", SCKFacade.gson.toJson(items));
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are only null after recreation through the empty constructor. A page built with
        // the full constructor keeps the list it was given, and its arguments are not read.
        if (items == null && getArguments() != null) {
            position = getArguments().getInt("position");
            // Gson fills an array, and Arrays.asList wraps it in a fixed-size list. The list is
            // only read afterwards.
            items = Arrays.asList(SCKFacade.gson.fromJson(getArguments().getString("items"), TutorialUserCategoryItem[].class));
            baseActivity = (BaseActivity) getActivity();
            resources = baseActivity.getResources();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_category, container, false);
        if (items == null) {
            LogHelperApp.e(logTag, "user guide pages are NULL");
            return view;
        }
        // position must be a valid index into items. The adapter only asks for indices below
        // items.size().
        TutorialUserCategoryItem item = items.get(position);
        FontTextView title = (FontTextView) view.findViewById(R.id.tutorialStepTitleTextView);
        FontTextView description = (FontTextView) view.findViewById(R.id.tutorialStepDescriptionTextView);
        ImageView imageView = (ImageView) view.findViewById(R.id.tutorialStepImageView);
        // The item's title text, upper-cased with Locale.ROOT so the result does not vary with the
        // device's locale, is passed as the name of a string resource in the app package.
        title.setText(CommonUtilities.getResourceId(view.getResources(), item.title.toUpperCase(Locale.ROOT), "string", baseActivity.getPackageName()));
        description.setText(CommonUtilities.getResourceId(view.getResources(), item.description.toUpperCase(Locale.ROOT), "string", baseActivity.getPackageName()));

        // The image name gets a language suffix. For example, an item image "step1" on an Italian
        // device is looked up as "step1_it".
        String lang = Locale.getDefault().getLanguage();
        int imageDescriptionId = CommonUtilities.getResourceId(view.getResources(), item.image + "_"+ lang, "drawable", baseActivity.getPackageName());
        // An id of 0 is treated as "no such drawable", so the English variant, "step1_en" in the
        // example, is tried instead.
        if (imageDescriptionId == 0) {
            imageDescriptionId = CommonUtilities.getResourceId(view.getResources(), item.image + "_"+ "en", "drawable", baseActivity.getPackageName());
        }
        imageView.setImageDrawable(baseActivity.getResources().getDrawable(imageDescriptionId));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
