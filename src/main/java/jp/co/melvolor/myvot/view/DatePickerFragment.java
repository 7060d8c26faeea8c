/*
 * Shows a dialog of three number pickers for year, month and day, and gives the chosen date to a
 * listener when OK is pressed. The static factories store the start date in the arguments bundle.
 * onCreate copies it into fields, and onCreateDialog clamps it into range and builds the pickers.
 * One change listener on the year and month pickers works out that month's last day with a
 * Calendar and resets the day picker's range. Months are 1 to 12 in this class while Calendar
 * counts them from 0, so each hand-off between the two adds or subtracts one.
 */
package jp.co.melvolor.myvot.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;

import java.util.Calendar;

import jp.co.melvolor.myvot.R;

public class DatePickerFragment extends DialogFragment {

    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DATE = "DATE";

    public static final String TAG = "DatePickerFragment";

    /**
     * Looked up by id in onCreateDialog and null before that; the value-change and OK listeners
     * read them at event time.
     */
    NumberPicker picker_year;
    NumberPicker picker_month;
    NumberPicker picker_date;

    /**
     * Created in onCreateDialog before any picker listener is attached, then reused by that
     * listener as scratch space for month-length math.
     */
    private Calendar calendar;

    private OnDatePickerListener listener = null;

    public interface OnDatePickerListener {
        void onDateSelected(int year, int month, int date);
    }

    public void setOnDatePickerListener(OnDatePickerListener listener) {
        this.listener = listener;
    }

    /**
     * The start date, with the month counted 1 to 12; a 0 in any of the three tells onCreateDialog
     * to use today instead.
     */
    private int year = 0;
    private int month = 0;
    private int date = 0;

    /**
     * Values are not checked here; out-of-range ones are clamped when the dialog is built, and a 0
     * in any field means today.
     */
    public static DatePickerFragment newInstance(int year, int month, int date) {
        Bundle bundle = new Bundle();
        bundle.putInt(YEAR, year);
        bundle.putInt(MONTH, month);
        bundle.putInt(DATE, date);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static DatePickerFragment newInstance() {
        Calendar calendar = Calendar.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt(YEAR, calendar.get(Calendar.YEAR));
        // Calendar.MONTH runs 0 to 11, so one is added to match the 1-to-12 months the pickers
        // show.
        bundle.putInt(MONTH, calendar.get(Calendar.MONTH) +1);
        bundle.putInt(DATE, calendar.get(Calendar.DAY_OF_MONTH));
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            // A missing key reads as 0, which onCreateDialog treats as no start date given.
            year = getArguments().getInt(YEAR, 0);
            month = getArguments().getInt(MONTH, 0);
            date = getArguments().getInt(DATE, 0);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_date_pickekr, null);
        picker_year = dialogView.findViewById(R.id.picker_year);
        picker_month = dialogView.findViewById(R.id.picker_month);
        picker_date = dialogView.findViewById(R.id.picker_date);
        ButterKnife.bind(this, dialogView);

        //各NumberPickerの変更を知るリスナークラス
        final NumberPicker.OnValueChangeListener pickersListener
                = new NumberPicker.OnValueChangeListener(){
            // Reads all three pickers instead of using newVal, so the same listener works whether
            // the year or the month picker changed.
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                //現在の選択を取得
                int year = picker_year.getValue();
                int month = picker_month.getValue() ;
                int day = picker_date.getValue();

                //Calendarを使って年月の組み合わせ
                //から月末の日を取得する

                calendar.set(Calendar.YEAR, year);
                // Pinning the day to 1 stops a stale day from rolling the date into the next
                // month. For example, 2024/2 gives MONTH 1, day 1 and a maximum of 29, while day
                // 31 would resolve to March and give 31.
                calendar.set(Calendar.MONTH, month-1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                int maxDay = calendar.getActualMaximum(
                        Calendar.DAY_OF_MONTH);
                //day numberPickerの最大表示数をmaxDayに
                //合わせる。
                picker_date.setMaxValue(maxDay);
                //5/31→6/30とした場合など、選択中の日が
                //月末を超えていれば月末の日をセットする。
                if (day > maxDay) {
                    picker_date.setValue(maxDay);
                }
            }
        };
        calendar = Calendar.getInstance();
        // A zero in any field sends all three to today. Otherwise the calendar moves to the first
        // day of the given month, so the day range below matches that month.
        if(year == 0 || month == 0 || date == 0) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            date = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month -1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        // In the today branch this is the current year; otherwise it is the given start year,
        // which then becomes the picker's highest year.
        int endYear = calendar.get(Calendar.YEAR);

        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change by scrolling rather than typing.
        picker_year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker_year.setMinValue(1900);
        picker_year.setMaxValue(endYear);

        // The value is clamped into 1900..endYear before setValue, so the shown start year always
        // lies inside the picker's range.
        if(year < 1900) {
            year = 1900;
        }
        if(year > endYear) {
            year = endYear;
        }
        picker_year.setValue(year);
        picker_year.setOnValueChangedListener(pickersListener);


        picker_month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker_month.setMinValue(1);
        picker_month.setMaxValue(12);
        if (month < 1) {
            month = 1;
        }
        if(month > 12) {
            month = 12;
        }
        picker_month.setValue(month);
        picker_month.setOnValueChangedListener(pickersListener);

        // The calendar sits on the start month or on today, so this is that month's length; for
        // example, 2023/2 gives 28.
        int endDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        picker_date.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker_date.setMinValue(1);
        picker_date.setMaxValue(endDate);
        // The same clamp for the day: 31 in a 30-day month shows as 30.
        if(date < 1) {
            date = 1;
        }
        if (date > endDate) {
            date = endDate;
        }
        picker_date.setValue(date);

        // Not cancelable, so the dialog closes only through OK or Cancel. DialogFragment applies
        // its own flag to the dialog, so it is set here too.
        setCancelable(false);
        // OK reads the pickers at click time, so the month handed back is 1 to 12. Cancel has an
        // empty handler and only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no listener set, OK just closes the dialog and the choice
                                // is lost.
                                if (listener != null) {
                                    int year = picker_year.getValue();
                                    int month = picker_month.getValue();
                                    int date = picker_date.getValue();
                                    listener.onDateSelected(year, month, date);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setCancelable(false)
                .create();
    }
}
