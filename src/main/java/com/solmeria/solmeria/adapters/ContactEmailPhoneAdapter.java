/*
 * Lists the keys of a map as rows of contact values (emails or phone numbers), each with a marker
 * showing whether that key's Boolean flag is true. Row order is the map's key iteration order:
 * getItem and getView both walk keySet, counting up to the position, so they agree only while the
 * map is not changed between calls. Each getView call inflates a new row and attaches a
 * ContactFieldHolder as its tag, carrying the key, its flag and the shown text so they can be read
 * back from the view.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

import java.util.Map;

public class ContactEmailPhoneAdapter extends BaseAdapter {

    private int layoutResId;
    private Map<String,Boolean> selections;
    private Context context;
    /**
     * Picks both the hint and the input type of every row: the email hint and email-address
     * variation when true, the mobile hint and number class otherwise.
     */
    private boolean emailMode;

    public ContactEmailPhoneAdapter(Context context, int layoutResId, Map<String,Boolean> selections, boolean emailMode) {
        this.context = context;
        this.selections = selections;
        this.layoutResId = layoutResId;
        this.emailMode = emailMode;
    }

    @Override
    public int getCount() {
        return selections.size();
    }

    @Override
    public Object getItem(int position) {
        // Walks the keys in iteration order, so position 2 on keys a, b, c returns c; a position
        // at or past the size returns null.
        int currentNumber = 0;
        for (String key : selections.keySet()) {
            if (currentNumber++ == position) {
                return key;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Item type selected
        String type = null;
        // Same walk as getItem, so the row shows the same key getItem returns; for an out-of-range
        // position type stays null.
        int currentNumber = 0;
        for(Object o : selections.keySet()) {
            String item = (String)o;
            if(currentNumber == position) {
                type = item;
                break;
            }
            currentNumber++;
        }


        ContactFieldHolder contactFieldViewHolder = new ContactFieldHolder();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused; every call inflates a new row.
        final View view = inflater.inflate(layoutResId, parent, false);

        contactFieldViewHolder.layout = (RelativeLayout) view.findViewById(R.id.contactFieldLayout);
        contactFieldViewHolder.typeValue = (FontTextView) view.findViewById(R.id.contactInfoTypeValue);
        contactFieldViewHolder.selectedIcon = (ImageView) view.findViewById(R.id.contactInfoTypeSelected);
        contactFieldViewHolder.bottomLine = view.findViewById(R.id.bottomLineContactAdapter);

        view.setTag(contactFieldViewHolder);

        // The key is stored on the layout as its tag, so code that holds only the layout can tell
        // which entry it shows.
        contactFieldViewHolder.layout.setTag(type);
        contactFieldViewHolder.typeValue.setText(type);
        contactFieldViewHolder.typeValue.setHint(
                emailMode ?
                        context.getString(R.string.hint_email) :
                        context.getString(R.string.hint_mobile));

        contactFieldViewHolder.typeValue.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        (emailMode ?
                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS :
                                InputType.TYPE_CLASS_NUMBER));

        contactFieldViewHolder.selectedIcon.setImageDrawable(
                selections.get(type) ?
                        context.getResources().getDrawable(R.drawable.circle_small_violet) :
                        context.getResources().getDrawable(R.drawable.circle_checkbox_grey));
        contactFieldViewHolder.selected = selections.get(type);
        contactFieldViewHolder.value = contactFieldViewHolder.typeValue.getText().toString();

        // The divider is hidden on the last row only: with 3 keys, position 2 hides it.
        contactFieldViewHolder.bottomLine.setVisibility(position == selections.size() - 1 ? View.GONE : View.VISIBLE);

        return view;
    }

    /**
     * Swaps the map read by later getCount, getItem and getView calls; no change notification is
     * sent here.
     */
    public void setList(Map<String, Boolean> types) {
        selections = types;
    }
}
