/*
 * Builds the rows of a menu from MenuItem objects, inflating a new row on each getView call.
 * Spacer items (MenuItemSpace) become zero-height rows with all children hidden; other items get
 * their localized text, an icon resolved by name from drawable resources, a tint, an arrow and a
 * separator whose look depends on the build flavor. getCount and getItem read mItems, which
 * setItems can replace, instead of the list held by ArrayAdapter, and selectedId picks which item
 * shows its selected icon. Errors while building a row are logged and the row is returned as far
 * as it got.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.flavor.FlavorConfig;
import com.solmeria.solmeria.models.MenuItem;
import com.solmeria.solmeria.models.MenuItemSpace;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

	private static final String TAG = "MenuAdapter";

	public List<MenuItem> mItems;
	private Context context;
	private String selectedId;

	public MenuAdapter(Context context, int resourceId, List<MenuItem> items, String selectedId) {
		super(context, resourceId, items);
		this.context = context;
		mItems = items;
		this.selectedId = selectedId;
	}

	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

		LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

		MenuItem objectModel;

		try {

			// A position past the end gives null and the empty placeholder row instead of an
			// exception.
			objectModel = position < mItems.size() ? mItems.get(position):null;

		} catch (Exception e) {

			LogHelperApp.w(TAG, "Exception managed in menu: " + e.getMessage());
			return inflater.inflate(R.layout.component_menu_empty, parent, false);

		}

		if (objectModel == null)
			return inflater.inflate(R.layout.component_menu_empty, parent, false);

		MenuItemHolder menuItemHolder = new MenuItemHolder();

		convertView = inflater.inflate(R.layout.component_menu_item, parent, false);

		menuItemHolder.menuText = (TextView) convertView.findViewById(R.id.menuTextView);
		menuItemHolder.iconView = (ImageView) convertView.findViewById(R.id.iconImageView);
		menuItemHolder.arrowView = (ImageView) convertView.findViewById(R.id.arrowImageView);
		menuItemHolder.separator = (View) convertView.findViewById(R.id.separatorView);

		convertView.setTag(menuItemHolder);

		AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();

            /*
                default row height
             */
		float menuHeight = CommonUtilities.convertDpToPixel(50f,getContext());

		try {

			if (objectModel instanceof MenuItemSpace) {


				menuItemHolder.menuText.setVisibility(View.GONE);

				menuItemHolder.arrowView.setVisibility(View.GONE);
				menuItemHolder.iconView.setVisibility(View.GONE);
				menuItemHolder.separator.setVisibility(View.GONE);

				// Zero height collapses the spacer row to nothing visible.
				menuHeight = CommonUtilities.convertDpToPixel(0f,getContext());
			}
			else {


				menuItemHolder.menuText.setVisibility(View.VISIBLE);
				menuItemHolder.arrowView.setVisibility(View.VISIBLE);
				menuItemHolder.iconView.setVisibility(View.VISIBLE);

				// In the GIVIK flavor the arrow is half transparent and the separator shows on
				// every row except the first.
				menuItemHolder.arrowView.setAlpha( FlavorConfig.current() == FlavorConfig.Name.GIVIK ? 0.5f : 1f);
				menuItemHolder.separator.setVisibility(
						FlavorConfig.current() == FlavorConfig.Name.GIVIK && position > 0
								? View.VISIBLE : View.GONE);

				menuItemHolder.menuText.setText(objectModel.getLocalizedMenuString(getContext()));

				try {
                    /*
                        icon resource name without the ".png" extension; the selected item uses its selected icon
                     */
					String iconName = objectModel.icon.replace(".png", "");
					// The item id is lowercased but selectedId is not, so an id "Settings" matches
					// only a selectedId of "settings".
					if (selectedId != null && objectModel.id.toLowerCase().equals(selectedId)) {
						iconName = objectModel.selected_icon.replace(".png", "");

					}

					final Drawable aboutButtonBackground = ContextCompat.getDrawable(context, R.drawable.menu_about_active);
					if (aboutButtonBackground != null) aboutButtonBackground.clearColorFilter();


					menuItemHolder.iconView.setImageDrawable(getDrawableByName(getContext(), iconName));

					// Only the item with id "logout" is tinted white, which under MULTIPLY leaves
					// its colors unchanged; every other icon is multiplied by the menu tint color.
					final int iconTintColorId = objectModel.id.equals("logout") ? android.R.color.white : R.color.menu_icon_tint;
					menuItemHolder.iconView.setColorFilter(ContextCompat.getColor(this.context, iconTintColorId), PorterDuff.Mode.MULTIPLY);

				}
				catch(Exception e) {
					LogHelperApp.e(TAG, "menu icon exception", e);
				}
			}

            /*
                apply the row height
             */
			params.height = (int) menuHeight;

			convertView.setLayoutParams(params);


			if (objectModel.background_color != null) {
				// parseColor accepts forms such as "#RRGGBB"; any other string throws, and the
				// outer catch logs it and returns the row without a background color.
				convertView.setBackgroundColor(Color.parseColor(objectModel.background_color));
			}
		} catch (Exception e) {

			LogHelperApp.e(TAG, "error creating menu item: ", e);

		}

		return convertView;
	}

	@Override
	public int getViewTypeCount () {
		return 1;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return mItems.get(position);
	}

	private static class MenuItemHolder {
		TextView menuText;
		ImageView iconView;
		ImageView arrowView;
		View separator;
	}

	/**
	 * A null list is logged and ignored, leaving the current items in place; otherwise the new
	 * list is shown at once.
	 */
	public void setItems(List<MenuItem> items) {
		if (items == null) {
			LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: items");
			return;
		}
		mItems = items;
		this.notifyDataSetChanged();
	}

	/**
	 * Takes effect the next time rows are built; no redraw is requested here.
	 */
	public void setSelectedItem(String selectedId) {
		this.selectedId = selectedId;
	}

	/**
	 * Looks up a drawable id by name in this package; an unknown name gives id 0, getDrawable then
	 * throws, and null is returned, which clears the row's icon.
	 */
	private static Drawable getDrawableByName(Context context, String name) {
		int resId;

		Drawable image = null;

		try {
			resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

			image = context.getResources().getDrawable(resId);
		} catch (Exception e) {

			LogHelperApp.e(TAG, "cannot get drawable for: " + name);
		}

		return image;
	}
}
