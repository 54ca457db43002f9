/*
 * An information dialog whose only action, OK, dismisses it; nothing is reported back to the
 * caller.
 */
package com.zalledex.ringpod;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Tells where a pasted result was saved and how long it is.
 */
public class SaveSuccessDialog extends Dialog {

    public SaveSuccessDialog(Context context, String savedPath, double seconds) {
        super(context);

        setContentView(R.layout.save_success_dialog);
        setTitle(R.string.alert_title_success);

        TextView savedText = findViewById(R.id.saved_text);
        // The path and then the length in seconds fill the string resource's format arguments, in
        // that order.
        savedText.setText(context.getString(R.string.save_success_text, savedPath, seconds));

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
