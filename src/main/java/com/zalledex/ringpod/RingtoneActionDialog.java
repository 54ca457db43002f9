/*
 * A dialog that can't be cancelled, with four buttons sharing one click handler: the pressed
 * button writes its view id into the caller's Message, sends it and closes the dialog.
 */
package com.zalledex.ringpod;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

/**
 * Offers what to do with a saved ringtone: make it the default, give it to a contact or send it
 * by e-mail. The clicked button's id goes back in arg1; Close sends its own id, which the caller
 * treats as done.
 */
public class RingtoneActionDialog extends Dialog implements View.OnClickListener {
    /**
     * Caller-supplied message, filled in and sent by the click that ends the dialog.
     */
    private final Message response;

    public RingtoneActionDialog(Context context, Message response) {
        super(context);
        this.response = response;

        setContentView(R.layout.ringtone_action_dialog);
        setTitle(R.string.alert_title_success);
        // Every way out goes through a button, so the caller always hears back.
        setCancelable(false);

        findViewById(R.id.button_make_default).setOnClickListener(this);
        findViewById(R.id.button_choose_contact).setOnClickListener(this);
        findViewById(R.id.button_email_share).setOnClickListener(this);
        findViewById(R.id.button_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The view id is the whole answer, so the caller tells the buttons apart by comparing arg1
        // with the same R.id values wired above.
        response.arg1 = view.getId();
        response.sendToTarget();
        dismiss();
    }
}
