package com.solmeria.sclaksdk.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeria.sclaksdk.R;

/**
 * The type Solmeria dialog.
 */
public class SolmeriaDialog extends Dialog {

    private String messageText;
    private String errorText;
    /**
     * The Ok.
     */
    public Button ok;
    /**
     * The Message view.
     */
    public TextView messageView;
    /**
     * The Text 1.
     */
    public EditText text1;
    /**
     * The Text 2.
     */
    public EditText text2;
    /**
     * The Error view.
     */
    public TextView errorView;
    private String passwordText;
    private Button negativeButton;
    private TextView titleView;
    private String titleText;
    private ImageView imageView;
    private View buttonSeparator;
    private View buttonHSeparator;
    private Context context;
    private Button fingerprintButton;

    /**
     * Instantiates a new Solmeria dialog.
     *
     * @param context the context
     */
    public SolmeriaDialog(@NonNull Context context) {
        super(context);

        this.context = context;

        // The title feature must be requested before setContentView; Android throws if it is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog);

        ok = findViewById(R.id.dialog_ok);
        negativeButton = findViewById(R.id.dialog_cancel);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        errorView = findViewById(R.id.dialog_error);
        text1 = findViewById(R.id.dialog_text1);
        text2 = findViewById(R.id.dialog_text2);
        imageView = findViewById(R.id.dialog_imageView);
        fingerprintButton = findViewById(R.id.fingerprint_button);
        buttonSeparator = findViewById(R.id.button_separator);
        buttonHSeparator = findViewById(R.id.button_h_separator);

        // Optional elements start hidden and each setter below shows its own element. errorView
        // and the two text fields are not hidden here, so their layout visibility applies until a
        // setter changes it.
        negativeButton.setVisibility(View.GONE);
        ok.setVisibility(View.GONE);
        fingerprintButton.setVisibility(View.GONE);
        buttonSeparator.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        buttonHSeparator.setVisibility(View.GONE);

        // With this off, back press and outside touches do not close the dialog; only button
        // handlers or code can dismiss it.
        this.setCancelable(false);
        // The transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Only the single-argument constructor inflates the layout and binds the views; with this one
     * or the next, every view field stays null.
     */
    public SolmeriaDialog(Context context, int theme) {
        super(context, theme);
    }

    protected SolmeriaDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Gets message.
     *
     * @return the message
     */
    public String getMessage() {
        return messageText;
    }

    /**
     * Gets password.
     *
     * @return the password
     */
    public String getPassword() {
        // Reads text1, the field that setShowConfirmPassword configures, and keeps the value in
        // passwordText.
        passwordText = this.text1.getText().toString();
        return passwordText;
    }

    /**
     * Gets text 1.
     *
     * @return the text 1
     */
    public String getText1() {
        return this.text1.getText().toString();
    }

    /**
     * Gets text 2.
     *
     * @return the text 2
     */
    public String getText2() {
        return this.text2.getText().toString();
    }

    /**
     * Gets title.
     *
     * @return the title
     */
    public String getTitle() {
        return titleText;
    }

    /**
     * Sets error.
     *
     * @param errorText the error text
     */
    public void setError(String errorText) {
        this.errorText = errorText;
        this.errorView.setText(this.errorText);
        this.errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets fingerprint button.
     *
     * @param onClickListener the click listener
     */
    public void setFingerprintButton(android.view.View.OnClickListener onClickListener) {
        fingerprintButton.setOnClickListener(onClickListener);
        fingerprintButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets image view.
     *
     * @param res the res
     */
    public void setImageView(int res) {
        imageView.setImageResource(res);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets message.
     *
     * @param messageText the message text
     */
    public void setMessage(String messageText) {
        this.messageText = messageText;
        this.messageView.setText(this.messageText);
        this.messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets negative button.
     *
     * @param negativeButtonText  the negative button text
     * @param negativeButtonClick the negative button click
     */
    public void setNegativeButton(String negativeButtonText, View.OnClickListener negativeButtonClick) {
        negativeButton.setText(negativeButtonText);
        negativeButton.setOnClickListener(negativeButtonClick);
        negativeButton.setVisibility(View.VISIBLE);
        buttonSeparator.setVisibility(View.VISIBLE);
        this.dismiss();
    }

    /**
     * Sets ok button color.
     *
     * @param color the color
     **/
    public void setOkButtonColor(int color) {
        ok.setBackgroundColor(color);
    }

    /**
     * Sets positive button.
     *
     * @param positiveButtonText  the positive button text
     * @param positiveButtonClick the positive button click
     */
    public void setPositiveButton(String positiveButtonText, View.OnClickListener positiveButtonClick) {
        ok.setText(positiveButtonText);
        ok.setOnClickListener(positiveButtonClick);
        buttonHSeparator.setVisibility(View.VISIBLE);
        ok.setVisibility(View.VISIBLE);
        this.dismiss();
    }

    /**
     * Sets show confirm password.
     *
     * @param show true to show the password field
     * @param hint the hint
     */
    public void setShowConfirmPassword(boolean show, String hint) {
        text1.setVisibility(show ? View.VISIBLE : View.GONE);
        // The password variation only takes effect when combined with TYPE_CLASS_TEXT, and it
        // masks the typed characters.
        text1.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        text1.setHint(hint);
    }

    /**
     * Sets show indicator.
     *
     * @param animating the animating
     */
    public void setShowIndicator(boolean animating) {

        // Passing false neither stops an animation already running nor hides the image.
        if (animating) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.activity_indicator);

            // The pivot is the centre of the image (0.5 of its own width and height). It makes one
            // full turn every 2000 ms and repeats forever.
            RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

            rotate.setDuration(2000);
            rotate.setRepeatCount(RotateAnimation.INFINITE);
            rotate.setStartOffset(0);
            rotate.setInterpolator(this.getContext(), R.anim.linear_interpolator);

            imageView.startAnimation(rotate);
        }
    }

    /**
     * Sets title.
     *
     * @param titleText the title text
     */
    public void setTitle(String titleText) {
        this.titleText = titleText;
        this.titleView.setText(this.titleText);
        this.titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Toggle ok button.
     *
     * @param enable the enable
     */
    public void toggleOkButton(Boolean enable) {
        // Only the text colour changes; the button stays clickable either way. A null Boolean
        // throws on unboxing.
        ok.setTextColor(enable ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.gray_opacity));
    }

    /**
     * Toggle text fields.
     *
     * @param showTextField1 the show text field 1
     * @param showTextField2 the show text field 2
     * @param textField1Hint the text field 1 hint
     * @param textField2Hint the text field 2 hint
     */
    public void toggleTextFields(boolean showTextField1, boolean showTextField2, String textField1Hint, String textField2Hint) {
        text1.setVisibility(showTextField1 ? View.VISIBLE : View.GONE);
        text1.setHint(textField1Hint);
        text2.setVisibility(showTextField2 ? View.VISIBLE : View.GONE);
        text2.setHint(textField2Hint);
    }
}
