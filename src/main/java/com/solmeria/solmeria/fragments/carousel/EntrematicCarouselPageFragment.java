/*
 * Carousel page drawn in the Entrematic style. It inflates its own button layout, binds the lock
 * button, inner mask, logo and progress bar, and overrides the three drawing states of the button.
 * Enabled states tint the button and logo with the colour EntrematicUtils maps from the
 * peripheral's color_tag, and the disabled state uses grey drawables. A tap on the inner mask
 * calls carouselButtonPressed, and a tap on the status layout calls statusButtonPressed.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solmeria.entrematic.utils.EntrematicUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.LogHelperApp;

public class EntrematicCarouselPageFragment extends SolmeriaCarouselPageFragment {

	private static final String logTag = "EntrematicCarouselPageFragment";

	/**
	 * Stores btcode, position and version code in the arguments bundle under the same keys as the
	 * ENTR page.
	 */
	public static EntrematicCarouselPageFragment newInstance(String _btcode, int _pos,
													   String _peripheralVersionCode) {

		Bundle args = new Bundle();
		EntrematicCarouselPageFragment solmeriaCarouselPageFragment = new EntrematicCarouselPageFragment();
		args.putString("EXTRA_BTCODE", _btcode);
		args.putString("peripheral_version_code", _peripheralVersionCode);
		args.putInt("position", _pos);
		solmeriaCarouselPageFragment.setArguments(args);

		return solmeriaCarouselPageFragment;
	}

	/**
	 * Only the inner mask gets the press listener, and no long-press listener is set here.
	 */
	@Override
	public void initButtonListeners() {
		LogHelperApp.i(logTag, "initButtonListeners");

		// printEnabledButtonBorder sets the mask to GONE, and a GONE view gets no clicks, so
		// presses arrive only in the full and disabled states.
		solmeriaInnerMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				carouselButtonPressed();
			}
		});

		lockBistatusLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusButtonPressed();
			}
		});
	}

	@Override
	protected void loadButtonLayout(ViewGroup container, LayoutInflater inflater) {
		// Inflated with a null parent and attachToRoot false, then added by hand; with a null
		// parent the XML root's layout_ attributes are not applied.
		carouselSolmeriaLayout.addView(inflater.inflate(R.layout.component_entrematic_button, null, false));

		// Lookups run inside carouselSolmeriaLayout, so these ids must exist in
		// component_entrematic_button.
		lockButton = (ImageView)carouselSolmeriaLayout.findViewById(R.id.solmeriaImageButton);
		solmeriaInnerMask = (ImageView)carouselSolmeriaLayout.findViewById( R.id.solmeriaInnerMask );
		lockLogoButton = (ImageView)carouselSolmeriaLayout.findViewById( R.id.solmeriaFlashImageButton );
		solmeriaProgressBar = (ProgressBar)carouselSolmeriaLayout.findViewById( R.id.solmeriaProgressBar );
		solmeriaProgressBar.setProgress(0);
		solmeriaProgressBar.setMax(100);
		// setProgressBackgroundTintList exists from API 21, so older versions swap the background
		// layer for a transparent drawable instead.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			solmeriaProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.transparent)));
		} else {
			try {
				// The cast throws if the drawable is not a LayerDrawable; the catch then keeps the
				// default look.
				LayerDrawable ld = (LayerDrawable)solmeriaProgressBar.getProgressDrawable();
				ld.setDrawableByLayerId(android.R.id.background, new ColorDrawable(getResources().getColor(android.R.color.transparent)));
				solmeriaProgressBar.setProgressDrawable(ld);
			} catch (Exception ex) {
				// pre-Lollipop: leaving the progress bar as it is is acceptable
			}
		}
	}

	/**
	 * Disabled state: grey rounded background with no image or tint, the mask shown with the
	 * background shape, and the logo multiplied with the disabled grey.
	 */
	@Override
	protected void printDisabledButton() {
		this.lockButton.setBackgroundResource(R.drawable.solmeria_button_shape_rounded_grey);
		this.lockButton.setImageDrawable(null);
		this.lockButton.clearColorFilter();
		this.solmeriaInnerMask.setVisibility(View.VISIBLE);
		this.solmeriaInnerMask.setImageResource(R.drawable.solmeria_button_shape_rounded_background);
		this.lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.solmeria_button_disabled_gray), PorterDuff.Mode.MULTIPLY));
	}

	/**
	 * The outlined ring and the logo take the tag colour, and the mask is hidden so the ring
	 * shows; the two int parameters are not read.
	 */
	@Override
	public void printEnabledButtonBorder(int colorRes, int buttonDrawableRes)
	{
		this.lockButton.setEnabled(true);
		this.lockButton.setImageResource(R.drawable.entrematic_radio_outlined);
		this.lockButton.setColorFilter(EntrematicUtils.getColorForTag(peripheral.color_tag));
		this.solmeriaInnerMask.setVisibility(View.GONE);
		this.lockLogoButton.setColorFilter(EntrematicUtils.getColorForTag(peripheral.color_tag));
	}

	/**
	 * The filled background takes the tag colour, the overlay mask is shown on top, and the logo
	 * is multiplied with grey.
	 */
	@Override
	protected void printEnabledButtonFull(int colorRes, int buttonDrawableRes)
	{
		this.lockButton.setEnabled(true);
		this.lockButton.setImageResource(R.drawable.entrematic_radio_background);
		this.lockButton.setColorFilter(EntrematicUtils.getColorForTag(peripheral.color_tag));
		this.solmeriaInnerMask.setVisibility(View.VISIBLE);
		this.solmeriaInnerMask.setImageResource(R.drawable.entrematic_radio_overlay);
		this.lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY));
	}

}
