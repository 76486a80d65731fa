/*
 * A full-width, untitled dialog lets the user log a weight for a chosen day through its host
 * RevampedWeightActivity. The current weight arrives through newInstance and is shown in
 * onCreateView, and the starting day comes from the host's getDayTimestamp. The calendar icon
 * opens a DatePickerDialog whose choice replaces selectedDate and refreshes the label. Save hands
 * the trimmed text and selectedDate to the host's submitWeightLog, while cancelling and opening
 * the calendar report events through the host.
 */
package hk.torratix.consult.dashboardnew.weight;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hk.torratix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogWeightDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Set in onAttach; the button handlers and the date picker call back into it, so the host must
     * be a RevampedWeightActivity or the cast throws.
     */
    private RevampedWeightActivity activity;

    /**
     * Stays "0" when there are no arguments or no "currentWt" key.
     */
    private String currentWeight = "0";
    private TextView dateView;
    /**
     * Unix time in seconds, not milliseconds: it is multiplied by 1000 before formatting and
     * divided by 1000 after picking.
     */
    private Long selectedDate;

    /**
     * Putting the weight in the arguments Bundle makes it readable in onCreateView and keeps it
     * when the framework recreates the fragment.
     */
    public static LogWeightDialog newInstance(String currentWt) {
        LogWeightDialog fragment = new LogWeightDialog();
        Bundle args = new Bundle();
        args.putString("currentWt", currentWt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists only once the dialog has started, so it is widened here: full
            // width, height fitted to the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onActivityCreated(Bundle arguments) {
        super.onActivityCreated(arguments);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Both onAttach overloads store the host, so the field is set whichever one the platform
        // calls.
        activity = (RevampedWeightActivity) context;
        if(activity == null)
            activity = (RevampedWeightActivity) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (RevampedWeightActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        View view = inflater.inflate(R.layout.fragment_update_weight, container, false);
        final EditText newLogInput = (EditText) view.findViewById(R.id.input_new_log);

        if (getArguments() != null){
            currentWeight = getArguments().getString("currentWt", "0");
        }

        dateView = (TextView) view.findViewById(R.id.wt_date_view);
        ImageView calendarView = (ImageView) view.findViewById(R.id.calendar_view);
        calendarView.setOnClickListener(this);

        TextView textView = (TextView) view.findViewById(R.id.current_weight_val);
        textView.setText(currentWeight);
        // The host's timestamp is shown at once, so the date label is filled before any picking.
        selectedDate = activity.getDayTimestamp();
        updateDateView();
        Button closeButton = (Button) view.findViewById(R.id.cancel_weight_log);
        Button applyButton = (Button) view.findViewById(R.id.save_weight_log);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                activity.sendAnalyticsEvent("DismissWeightRevWgt", null, false);
                String gid = activity.getPrefs().getString("gid", null);
                activity.sendTrackingEvent("DismissWeightRevWgt", "RevampedWgt", gid, null);
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked. The text, e.g. "72.5", goes to the host unparsed,
                // with the day in seconds.
                String text = newLogInput.getText().toString().trim();
                if(text.isEmpty()){
                    newLogInput.setError("Please enter a correct value");
                    return;
                }else{
                    newLogInput.setError(null);
                }

                activity.submitWeightLog(text, selectedDate);
                dismiss();
            }
        });
        return view;
    }

    private void updateDateView(){
        // Produces e.g. "Tue 05, March", with names in the default locale.
        SimpleDateFormat displayFormat = new SimpleDateFormat("EEE dd, MMMM");
        String dateString = displayFormat.format(new java.util.Date(selectedDate*1000));
        dateView.setText(dateString);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.calendar_view){
            showDatePicker();
            activity.sendAnalyticsEvent("OpenCalendarRevWgt", null, false);
            String gid = activity.getPrefs().getString("gid", null);
            activity.sendTrackingEvent("OpenCalendarRevWgt", "RevampedWgt", gid, null);
        }
    }

    // initialize date picker
    private void showDatePicker(){
        Date date = new Date(selectedDate*1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                activity.sendAnalyticsEvent("OpenCalendarSelectedRevWgt", null, false);
                String gid = activity.getPrefs().getString("gid", null);
                activity.sendTrackingEvent("OpenCalendarSelectedRevWgt", "RevampedWgt", gid, null);
                Calendar c = Calendar.getInstance();
                // getInstance starts at the present moment, and set changes only year, zero-based
                // month and day. The stored value therefore keeps today's time of day, and
                // dividing by 1000 returns it to seconds.
                c.set(selectedYear, selectedMonth, selectedDay);
                selectedDate = c.getTimeInMillis()/1000;
                updateDateView();
            }
        }, year, month, day);
        dialog.show();
    }
}
