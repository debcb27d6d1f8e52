/*
 * Shows a title-less dialog whose two buttons report a reading direction to an optional listener
 * and then dismiss it; cancelling the dialog instead finishes the activity it was created with.
 */
package com.fenveza.pdfreader.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.fenveza.pdfreader.R;

public class ChooserDialog extends Dialog {

    /**
     * Direction codes passed to onChoose: -1 for left-to-right, 1 for right-to-left.
     */
    public static final int DIRECTION_LTR = -1;
    public static final int DIRECTION_RTL = 1;


    public interface ChooserDialogListener {
        void onChoose(int direction);
    }

    private ChooserDialogListener listener;


    public ChooserDialog(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = View.inflate(context, R.layout.choose_dialog, null);
        view.findViewById(R.id.choose_dialog_ltr).setOnClickListener(this::chooseLtr);
        view.findViewById(R.id.choose_dialog_rtl).setOnClickListener(this::chooseRtl);

        this.setContentView(view);

        this.setCancelable(true);
        // Cancelling never calls the listener and closes the host screen instead, so the context
        // must be an Activity or the cast throws.
        this.setOnCancelListener(dialog -> closeOnCancel(context, dialog));
    }

    public void setChooserDialogListener(ChooserDialogListener listener) {
        this.listener = listener;
    }


    private void chooseLtr(View v) {
        // Without a listener the button only dismisses the dialog.
        if (listener != null) {
            listener.onChoose(DIRECTION_LTR);
        }
        dismiss();
    }

    private void chooseRtl(View v) {
        if (listener != null) {
            listener.onChoose(DIRECTION_RTL);
        }
        dismiss();
    }


    private static void closeOnCancel(Context context, DialogInterface dialog) {
        ((Activity)context).finish();
    }

}
