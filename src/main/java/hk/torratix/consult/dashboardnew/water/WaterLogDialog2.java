/*
 * Lets the user log an amount of water by hand for a chosen day, in a titleless, full-width dialog
 * that also shows the current total intake. The chosen day is held in waterTime as epoch seconds.
 * It starts from the newInstance argument, can be replaced through a DatePickerDialog opened from
 * the calendar icon, and is re-shown by updateDateView after each change. On Save, the trimmed
 * amount and waterTime go to the host RevampedWaterActivity's logWater. Save, Cancel and the
 * picker all report analytics and tracking events through that activity.
 */
package hk.torratix.consult.dashboardnew.water;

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

public class WaterLogDialog2 extends DialogFragment implements View.OnClickListener {
    private RevampedWaterActivity activity;
    /**
     * Intake text displayed read-only. It defaults to "0" when the argument is missing.
     */
    private String totalIntake = "0";
    /**
     * Kept as a field so the date picker callback can refresh the shown date after the view is
     * built.
     */
    private TextView dateView;
    /**
     * Selected day in seconds since the epoch, not milliseconds; every conversion to a Date or
     * formatter multiplies it by 1000. It is boxed, so it stays null until onCreateView reads the
     * arguments.
     */
    private Long waterTime;

    /**
     * Both values go into the arguments bundle so a framework-recreated instance still has them.
     */
    public static WaterLogDialog2 newInstance(String totalIntake, long waterTime) {
        WaterLogDialog2 frag = new WaterLogDialog2();
        Bundle args = new Bundle();
        args.putString("totalIntake", totalIntake);
        args.putLong("waterTime", waterTime);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (RevampedWaterActivity) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (RevampedWaterActivity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_update_water_manually, container, false);

        final EditText waterLogInput = (EditText)v.findViewById(R.id.input_new_log);

        if (getArguments() != null) {
            totalIntake = getArguments().getString("totalIntake", "0");
            // The default is evaluated eagerly, so activity must already be set, which onAttach
            // does before onCreateView. The default is used only if the bundle lacks "waterTime",
            // and newInstance always stores it.
            waterTime = getArguments().getLong("waterTime", activity.getDayTimestamp());
        }

        TextView totalIntakeView = (TextView)v.findViewById(R.id.current_total_intake_val);
        dateView = (TextView)v.findViewById(R.id.water_date_view);
        ImageView calendarView = (ImageView)v.findViewById(R.id.calendar_view);
        // The fragment itself handles the icon's clicks, in onClick below.
        calendarView.setOnClickListener(this);

        totalIntakeView.setText(totalIntake);
        // This must come after dateView is assigned, because updateDateView writes into that view.
        updateDateView();

        Button cancelLogUpdateButton = (Button)v.findViewById(R.id.cancel_water_log);
        Button saveLogUpdateButton = (Button)v.findViewById(R.id.save_water_log);

        cancelLogUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                activity.sendAnalyticsEvent("DismissWaterManualRevWater", null, false);
                activity.sendTrackingEvent("DismissWaterManualRevWater", "RevampedWater", activity.getPrefs().getString("gid", null), null);
            }
        });

        saveLogUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputLog = waterLogInput.getText().toString().trim();
                if (inputLog.isEmpty()) {
                    waterLogInput.setError("Please enter a correct value");
                } else {
                    waterLogInput.setError(null);
                    // Passes the typed text unparsed, together with waterTime, which may have been
                    // changed by the picker. Emptiness is the only check made.
                    activity.logWater(inputLog, -1, waterTime);
                    dismiss();
                    activity.sendAnalyticsEvent("SaveWaterManualRevWater", null, false);
                    activity.sendTrackingEvent("SaveWaterManualRevWater", "RevampedWater", activity.getPrefs().getString("gid", null), null);
                }
            }
        });

        return v;
    }

    @Override
    public void onClick(View view) {
        // The id check keeps any other view that routes clicks here from opening the picker.
        if (view.getId() == R.id.calendar_view) {
            showDatePicker();
            activity.sendAnalyticsEvent("OpenCalendarManualRevWater", null, false);
            activity.sendTrackingEvent("OpenCalendarManualRevWater", "RevampedWater", activity.getPrefs().getString("gid", null), null);
        }
    }

    private void showDatePicker() {
        // Converts the stored seconds to milliseconds, so the picker opens on the currently
        // selected day rather than on today.
        Date d = new Date(waterTime * 1000);

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog uses, so all
        // three values pass through without adjustment.
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                activity.sendAnalyticsEvent("OpenCalendarSelectedManualRevWater", null, false);
                activity.sendTrackingEvent("OpenCalendarSelectedManualRevWater", "RevampedWater", activity.getPrefs().getString("gid", null), null);

                Calendar cal = Calendar.getInstance();
                // Calendar.getInstance() starts at the current moment, and set() replaces only the
                // date fields, so the result keeps the present time of day. For example, picking 5
                // March at 14:30 gives 5 March 14:30 local time.
                cal.set(year, month, dayOfMonth);

                // Integer division drops the milliseconds, keeping the same seconds unit that
                // showDatePicker and updateDateView expect.
                waterTime = cal.getTimeInMillis()/1000;
                updateDateView();
            }
        }, year, month, day);
        datePicker.show();
    }

    private void updateDateView() {
        // Renders the selected day with the default locale, e.g. "Tue 05, March". It is called on
        // first display and after each picker choice.
        this.dateView.setText(new SimpleDateFormat("EEE dd, MMMM").format(waterTime * 1000));
    }
}
