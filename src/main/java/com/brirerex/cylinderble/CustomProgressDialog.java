package com.brirerex.cylinderble;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Progress dialog showing the application's own "please wait" layout
 */
public class CustomProgressDialog extends ProgressDialog {

    private CustomProgressDialog(Context context) {
        super(context);
    }

    /**
     * Build the dialog; the caller shows and dismisses it.
     * @param activity activity the dialog belongs to
     * @return the dialog
     */
    public static ProgressDialog constructDialog(Activity activity) {
        ProgressDialog dialog = new CustomProgressDialog(activity);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog);
    }
}
