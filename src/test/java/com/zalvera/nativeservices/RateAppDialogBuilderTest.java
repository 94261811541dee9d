/*
 * Shows the rate dialog over the game activity and checks the result each button reports to the
 * listener, and that the block button can be hidden.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RateAppDialogBuilderTest extends GameTest {
    private final List<RateAppDialogBuilder.DialogResult> results = new ArrayList<>();

    private AlertDialog show(boolean showBlockButton) {
        AlertDialog dialog = (AlertDialog) new RateAppDialogBuilder(game.get())
                .setDialogResultListener(results::add).setShowBlockButton(showBlockButton).build();
        dialog.show();
        return dialog;
    }

    @Test
    public void eachButtonGivesItsResult() {
        show(true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        show(true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        show(true).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Negative gives Block, neutral gives Later, and cancelling counts as Later too.
        show(true).cancel();
        idle();
        assertEquals("[Rate, Block, Later, Later]", results.toString());
    }

    @Test
    public void blockButtonHidden() {
        // Without the block button, the negative button stays in the dialog but is GONE.
        assertEquals(View.GONE, show(false).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
