package dc.gpstracker.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Picks one day for the timeline. The listener gets that day's 00:00 and the next day's 00:00, or
 * now when that is earlier, both as local "yyyy-MM-dd HH:mm".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DatePickedListener {
        void onDatePicked(String from, String to);
    }

    /**
     * Not kept across recreation, so a dialog restored after rotation reports to nobody.
     */
    DatePickedListener datePickedListener;

    public void setDatePickedListener(DatePickedListener datePickedListener) {
        this.datePickedListener = datePickedListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        Date from = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 1);
        Date to = new Date(Math.min(c.getTimeInMillis(), System.currentTimeMillis()));
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (datePickedListener != null) {
            datePickedListener.onDatePicked(df.format(from), df.format(to));
        }
    }
}
