/*
 * An indeterminate, non-cancellable progress dialog that shows its text in a custom layout on a
 * transparent window. init builds the dialog and stores the text in a static field. onCreate later
 * copies that text into the layout's FontTextView when the dialog is first shown. Because the
 * field is static, the most recent init call sets the text of any dialog whose onCreate runs after
 * it.
 */
package com.solmeria.solmeria.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class CustomProgressDialog extends ProgressDialog {
    private FontTextView messageView;
    private static String message;

    public CustomProgressDialog(Context context) {
        super(context);
    }

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static CustomProgressDialog init(Context context, String message) {
        CustomProgressDialog progressDialog = new CustomProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        CustomProgressDialog.message = message;
        return progressDialog;
   }

    @Override
    public void show() {
        super.show();
    };

    @Override
    public void dismiss() {
        // Dismissing a dialog that is not showing does nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_progress_dialog);
        messageView = (FontTextView) findViewById(R.id.dialogTextView);
        messageView.setText(message);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Valid only after onCreate has run, that is after show; before then messageView is null.
     */
    public void setMessage(String message) {
        this.messageView.setText(message);
    }
}
