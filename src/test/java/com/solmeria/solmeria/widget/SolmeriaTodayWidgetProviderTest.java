/*
 * Checks that the today widget counts as installed only after a widget of its provider is placed.
 * It also checks that the placed widget's view holds the list view. Robolectric's app widget
 * manager places the widget with the given layout and returns its id.
 */
package com.solmeria.solmeria.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import com.solmeria.solmeria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SolmeriaTodayWidgetProviderTest {

    @Test
    public void placedWidgetShowsTheTodayListFedByItsService() {
        Context context = RuntimeEnvironment.getApplication();
        // No widget has been placed yet, so the check must report none.
        assertFalse(SolmeriaTodayWidgetProvider.isSolmeriaTodayWidgetInstalled(context));

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The widget is placed with the provider's layout, and its id is kept for the view lookup.
        int id = shadowOf(manager).createWidget(SolmeriaTodayWidgetProvider.class, R.layout.solmeria_today_appwidget);

        // The same check now finds the placed widget.
        assertTrue(SolmeriaTodayWidgetProvider.isSolmeriaTodayWidgetInstalled(context));
        View widget = shadowOf(manager).getViewFor(id);
        // The list view must be present in the view built for that widget.
        assertNotNull(widget.findViewById(R.id.solmeria_today_list_view));
    }
}
