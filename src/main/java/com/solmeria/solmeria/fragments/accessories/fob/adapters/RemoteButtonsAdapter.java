/*
 * Fills a list with one row per fob button. Each row reads "Button N" together with the name of
 * the peripheral that button's btCode points to, built through the paired_with format string.
 * getView reuses recycled rows: the text view is looked up once per inflated row and cached in a
 * ViewHolder kept in the row's tag.
 */
package com.solmeria.solmeria.fragments.accessories.fob.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solmeria.passepartout.peripherals.sclakfob.SolmeriaFobPeripheralButton;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.view.FontTextView;

import java.util.List;

public class RemoteButtonsAdapter extends ArrayAdapter<SolmeriaFobPeripheralButton> {
    private static final String TAG = "RemoteButtonsAdapter";
    /**
     * The activity supplies the layout inflater and the format string, and layoutResource is the
     * row layout inflated for every new row.
     */
    private AppCompatActivity activity;
    private int layoutResource;

    public RemoteButtonsAdapter(AppCompatActivity activity, int layoutResource, List<SolmeriaFobPeripheralButton> buttons){

        super(activity, layoutResource, buttons);
        this.activity = activity;
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(final int position, View currentView, final ViewGroup parent) {

        final SolmeriaFobPeripheralButton button = getItem(position);
        final RemoteButtonsAdapter.ViewHolder viewHolder;
        LayoutInflater inflater = activity.getLayoutInflater();

        // A null currentView means there is no row to recycle. The row is inflated without
        // attaching it to parent, because the list attaches it, and its text view is cached in a
        // new holder.
        if (currentView == null) {

            viewHolder = new RemoteButtonsAdapter.ViewHolder();

            currentView = inflater.inflate(layoutResource, parent, false);

            viewHolder.pairWithTextView = currentView.findViewById(R.id.pairWithItemTextView);

            currentView.setTag(viewHolder);

        }else {

            viewHolder = (RemoteButtonsAdapter.ViewHolder) currentView.getTag();
        }

        // The button number is the 1-based position, so position 0 reads "Button 1". The
        // peripheral name comes from looking up the button's btCode in the SCKFacade singleton.
        String message = String.format(activity.getString(R.string.paired_with),
                                       "Button " + (position+1),
                                       SCKFacade.getInstance().getPeripheralWithBtcode(button.btCode).name);

        viewHolder.pairWithTextView.setText(message);


        return currentView;
    }

    /**
     * Caches the row's text view so recycled rows skip findViewById.
     */
    final class ViewHolder {

        FontTextView pairWithTextView;
    }
}
