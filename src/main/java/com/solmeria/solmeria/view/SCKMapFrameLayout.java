/*
 * Reports the start and end of each touch gesture to the hosting activity, then lets the
 * FrameLayout dispatch the event as usual. The constructor binds the listener from the context and
 * accepts only four activity types, throwing ClassCastException for any other context.
 * dispatchTouchEvent calls touchDown and touchUp on the listener before passing every event to
 * super.
 */
package com.solmeria.solmeria.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.solmeria.solmeria.activities.CheckUserRegisteredActivity;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.TutorialActivity;

public class SCKMapFrameLayout extends FrameLayout {

    private UpdateMapAfterUserInteraction interactionListener;

    public interface UpdateMapAfterUserInteraction {
        void touchDown();
        void touchUp();
    }

    public SCKMapFrameLayout(Context context) {
        super(context);
        // A failed cast, where one of the listed activities does not implement the interface, is
        // caught and rethrown with the same message as the unsupported-context case.
        try {
            if(context instanceof InstallerActivity) {
                this.interactionListener = (InstallerActivity) context;
            } else if(context instanceof TutorialActivity) {
                this.interactionListener = (TutorialActivity) context;
            } else if(context instanceof MainActivity) {
                this.interactionListener = (MainActivity) context;
            } else if(context instanceof CheckUserRegisteredActivity) {
                this.interactionListener = (UpdateMapAfterUserInteraction) context;
            } else {
                throw new ClassCastException(context.toString()
                        + " must implement UpdateMapAfterUserInteraction");
            }
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement UpdateMapAfterUserInteraction");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The switch is on the raw action, so move events and extra fingers going down or up
        // trigger no callback. Only the first finger down and the last finger up are reported.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // User's finger is no longer on the screen
                this.interactionListener.touchUp();
                break;
            case MotionEvent.ACTION_DOWN:
                // User's finger just touched the screen
                this.interactionListener.touchDown();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
