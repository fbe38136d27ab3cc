/*
 * Checks under Robolectric that MessageDialog turns literal backslash escapes in its info text
 * into real line breaks and tabs, hides the divider while one button is set and shows it once both
 * are, and runs each button's own click listener.
 */
package com.calvidor.pay.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.calvidor.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void escapesBecomeBreaksAndTheDividerShowsOnceBothButtonsAreSet() {
        MessageDialog dialog = new MessageDialog(RuntimeEnvironment.getApplication());
        // The Java literal holds a backslash followed by n or t, not control characters, so the
        // assertion below shows the dialog converting them.
        dialog.setInfoText("Order 7\\nPaid:\\t$4.99");
        assertEquals("Order 7\nPaid:\t$4.99", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());

        // Array slots record the clicks because lambdas can capture only effectively final locals.
        boolean[] clicked = new boolean[2];
        dialog.setLeftButton("Next time", v -> clicked[0] = true);
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_v_line).getVisibility());
        dialog.setRightButton("Continue", v -> clicked[1] = true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_v_line).getVisibility());
        assertEquals("Continue", ((TextView) dialog.findViewById(R.id.tv_right_btn)).getText().toString());

        dialog.findViewById(R.id.tv_left_btn).performClick();
        dialog.findViewById(R.id.tv_right_btn).performClick();
        assertArrayEquals(new boolean[]{true, true}, clicked);
    }
}
