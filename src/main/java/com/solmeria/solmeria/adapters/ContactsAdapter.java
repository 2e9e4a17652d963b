/*
 * Shows a list of Contact entries in which some entries are section headers: each entry's
 * mIsSeparator flag picks its view type, its layout and the text view that receives mDisplayName.
 * Header rows are reported as disabled, so they are not clickable.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.Contact;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {


    static final int SEPARATOR_TYPE = 0;
	static final int ITEM_TYPE = 1;

    private Context context;
    private ArrayList<Contact> contacts;

    public ContactsAdapter(Context context, ArrayList contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return contacts.get(position).mIsSeparator ? SEPARATOR_TYPE : ITEM_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, so the list only hands back a convertView inflated for the same type as the
        // row being built.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator rows report disabled, so the list does not treat them as clickable items.
        return getItemViewType(position) != SEPARATOR_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Contact objectModel = contacts.get(position);

        int type = getItemViewType(position);

        if ( convertView == null ) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    type == SEPARATOR_TYPE ?
                            R.layout.component_contact_section_header :
                            R.layout.component_contact_item,
                    parent,
                    false);
        }


        // The id looked up must match the layout chosen above: separator for headers, contact_name
        // for people.
        FontTextView title = (FontTextView) convertView.findViewById(type == SEPARATOR_TYPE ? R.id.separator : R.id.contact_name);
        title.setText(objectModel.mDisplayName);


        return convertView;
    }

}
