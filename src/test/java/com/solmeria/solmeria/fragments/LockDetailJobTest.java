package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the lock detail and its settings. */
@RunWith(RobolectricTestRunner.class)
public class LockDetailJobTest {

    @Test
    public void renamingTheLockReachesTheBackendAndShows() {
        MainActivity activity = KeysFlow.start("demo@example.com", "demo1234");
        ((LockListFragment) activity.getCurrFragment()).selectItemAtIndex(1);
        AppFlow.waitUntil("the lock detail", () -> activity.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        EditText name = activity.findViewById(R.id.lockHeaderNameEditText);
        assertEquals("Front door", name.getText().toString());

        activity.findViewById(R.id.option_ImageView).performClick();
        name.setText("Back door");
        activity.findViewById(R.id.option_ImageView).performClick();
        AppFlow.waitUntil("the rename", () -> "Back door".equals(
                KeysFlow.backendGet("/peripherals/4CE2F10A1B2C").get("name").getAsString()));
        AppFlow.settle(500);
        assertEquals("Back door", name.getText().toString());
    }
}
