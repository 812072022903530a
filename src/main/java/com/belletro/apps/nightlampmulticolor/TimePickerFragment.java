/*
 * Shows a time picker seeded with the current hour and minute, turns the picked time into the next
 * moment it names, and passes that with the stored message to the hosting activity. The activity
 * must implement the listener interface, or the cast in onTimeSet fails.
 */
package com.belletro.apps.nightlampmulticolor;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks the time of the sleep timer and hands its next occurrence to the activity.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Read only when a time is picked, so setMessage must run before that; null if it never does.
     */
    private String message;

    public interface TimePickerFutureMessageDialogListener {
        void onFinishTimePickerDialog(Date endTime, String message, boolean invalid, Long futureMessageId);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        Dialog dialog = new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The next time the clock shows the picked hour and minute: today, or tomorrow when that
        // has passed.
        Calendar now = Calendar.getInstance();
        Calendar end = (Calendar) now.clone();
        end.set(Calendar.HOUR_OF_DAY, hourOfDay);
        end.set(Calendar.MINUTE, minute);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        // Seconds are zeroed, so picking the current minute also rolls over: at 22:30:15, picking
        // 22:30 gives tomorrow, while picking 23:00 stays today.
        if (!end.after(now)) {
            end.add(Calendar.DAY_OF_MONTH, 1);
        }

        TimePickerFutureMessageDialogListener listener = (TimePickerFutureMessageDialogListener) getActivity();
        if (listener != null) {
            // Calls from here always pass invalid as false and no id.
            listener.onFinishTimePickerDialog(end.getTime(), message, false, null);
        }
    }
}
