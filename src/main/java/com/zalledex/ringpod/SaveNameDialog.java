/*
 * Collects a save name and a type from a radio group. Save packs both into the caller's Message,
 * sends it and closes the dialog; Cancel only closes it, so the caller gets nothing. The type
 * number is the position of the checked radio button in TYPE_BUTTONS.
 */
package com.zalledex.ringpod;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Asks for the name and type of a save. Save answers with the name in obj and the type in arg1:
 * 0 music, 1 alarm, 2 notification, 3 ringtone. Cancel answers nothing.
 */
public class SaveNameDialog extends Dialog {
    // Radio buttons by type number
    private static final int[] TYPE_BUTTONS = {
            R.id.rbMusic, R.id.rbAlarm, R.id.rbNotification, R.id.rbRingtone};

    private final Message response;
    private final EditText nameText;
    private final RadioGroup typeGroup;

    public SaveNameDialog(Context context, Resources resources, CharSequence title, Message response) {
        super(context);
        this.response = response;

        setContentView(R.layout.save_name_dialog);
        setTitle(resources.getString(R.string.save_dialog_title));

        nameText = findViewById(R.id.filename);
        // The title passed in is shown as the suggested name, which the user may edit before
        // saving.
        nameText.setText(title);

        // A new save is a ringtone unless another type is picked.
        typeGroup = findViewById(R.id.type_group);
        typeGroup.check(R.id.rbRingtone);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The text is read when Save is pressed, so the caller gets every edit made up to
                // that moment.
                SaveNameDialog.this.response.obj = nameText.getText().toString();
                SaveNameDialog.this.response.arg1 = getSelectedType();
                SaveNameDialog.this.response.sendToTarget();
                dismiss();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Maps the checked radio id to its index in TYPE_BUTTONS. When none of them is checked,
     * getCheckedRadioButtonId gives -1 and the result falls back to 3, the same ringtone type the
     * dialog starts with.
     */
    private int getSelectedType() {
        int checked = typeGroup.getCheckedRadioButtonId();
        for (int type = 0; type < TYPE_BUTTONS.length; type++) {
            if (TYPE_BUTTONS[type] == checked) {
                return type;
            }
        }
        return 3;
    }
}
