/*
 * Builds an app-rating prompt with a rate button, an optional block button and a later button, and
 * reports the user's choice to an optional listener. The setters return the builder for chaining
 * and should be called before build(). The button set is fixed when build() runs, but the click
 * and cancel handlers read mListener only when they fire. Rate opens the store listing through the
 * market: scheme, falling back to the store's web page when no app handles that scheme. Cancelling
 * the dialog counts as Later.
 */
package com.zalvera.nativeservices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RateAppDialogBuilder {


    public enum DialogResult {
        Rate,
        Later,
        Block
    }

    public interface DialogResultListener {
        void onClose(DialogResult result);
    }

    private Context mContext;
    private DialogResultListener mListener;
    /**
     * The block button is shown unless the caller turns it off.
     */
    private boolean mShowBlockButton = true;

    public RateAppDialogBuilder(Context context) {
        this.mContext = context;
    }

    public RateAppDialogBuilder setDialogResultListener(DialogResultListener listener) {
        this.mListener = listener;
        return this;
    }

    public RateAppDialogBuilder setShowBlockButton(boolean showBlockButton) {
        mShowBlockButton = showBlockButton;
        return this;
    }

    public Dialog build() {
        final String appPackageName = mContext.getPackageName();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.com_zalvera_nativeservices_rta_dialog_title);
        builder.setMessage(R.string.com_zalvera_nativeservices_rta_dialog_message);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogResult result;
                // Positive maps to Rate and negative to Block; neutral and any other code map to
                // Later.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        result = DialogResult.Rate;
                        String marketPlaceUrl = "market://details?id=" + appPackageName;
                        try {
                            mContext.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(marketPlaceUrl)));
                        } catch (ActivityNotFoundException exception) {
                            String browserUrl = "http://play.google.com/store/apps/details?id=" + appPackageName;
                            mContext.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(browserUrl)));
                        }
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        result = DialogResult.Block;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        result = DialogResult.Later;
                        break;
                }
                // The listener is optional; without one, the choice is only acted on for Rate.
                if (mListener != null) {
                    mListener.onClose(result);
                }
            }
        };

        builder.setPositiveButton(R.string.com_zalvera_nativeservices_rta_dialog_ok, listener);
        // When this is off, Block can never be reported.
        if (mShowBlockButton) {
            builder.setNegativeButton(R.string.com_zalvera_nativeservices_rta_dialog_no, listener);
        }
        builder.setNeutralButton(R.string.com_zalvera_nativeservices_rta_dialog_cancel, listener);
        // Back press or tapping outside counts as Later, the same as the neutral button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onClose(DialogResult.Later);
                }
            }
        });
        return builder.create();
    }
}
