/*
 * A preference whose dialog shows a NumberPicker over the labels in R.array.msg_send_sms_delay and
 * stores the index of the chosen label as an int.
 */
package com.daldavo.green.sms;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference
{
    private NumberPicker numPick;
    /**
     * Static and reloaded by each constructor; the picker range is 0 to its length minus 1.
     */
    private static String[] sendSmsDelay;

    public NumberPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // initialisation de la liste des delay

        sendSmsDelay = context.getResources().getStringArray(R.array.msg_send_sms_delay);

        setDialogLayoutResource(R.layout.numberpicker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    // ---------------------------------------------------------------------------------------------

    @Override protected void onBindDialogView(View view)
    {
        numPick = (NumberPicker) view.findViewById(R.id.dlg_pref_number_picker);

        numPick.setMaxValue(sendSmsDelay.length - 1);
        numPick.setMinValue(0);
        numPick.setWrapSelectorWheel(false);
        numPick.setDisplayedValues(sendSmsDelay);
        // The stored value is an index into the labels; with nothing stored, the second label
        // (index 1) is selected.
        numPick.setValue(getPersistedInt(1));
    }

    // ---------------------------------------------------------------------------------------------

    @Override protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            // Only OK stores the value; Cancel keeps the stored index.
            persistInt(numPick.getValue());
        }
    }

    // ---------------------------------------------------------------------------------------------
}
