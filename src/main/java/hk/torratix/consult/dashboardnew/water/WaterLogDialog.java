/*
 * A dialog, hosted only by a RevampedWaterActivity, for logging water on a chosen day: preset
 * amount buttons log straight through the host, the zero option and the goal link hand over to
 * other dialogs, and a calendar icon changes the day. selectedDate holds that day in epoch
 * seconds; it is set when the view is created from the host's day timestamp and the position
 * argument, then changed by the date picker, and it goes with every log. Each action also sends
 * analytics and tracking events through the host.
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.torratix.R;
import hk.torratix.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WaterLogDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Intake text shown in the dialog and passed on to the manual-entry dialog.
     */
    private String totalIntake = "0";
    private int position;
    private TextView dateView;
    /**
     * Set in onAttach; the cast fails if the dialog is shown from any other activity type.
     */
    private RevampedWaterActivity host;
    /**
     * Held in seconds; it is multiplied by 1000 wherever a Date or formatter needs milliseconds.
     */
    private long selectedDate;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done here because the window only has its final layout once the dialog exists; it
            // spans the full width and wraps its content in height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onActivityCreated(Bundle bdl) {
        super.onActivityCreated(bdl);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Newer platform versions call this overload, older ones only the Activity one, so both
        // set host.
        host = (RevampedWaterActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (RevampedWaterActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is dropped before any content is set, as requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Values go into the arguments bundle, which the framework restores when it re-creates the
     * fragment.
     */
    public static WaterLogDialog newInstance(String totalIntake, int pos) {
        WaterLogDialog dialog = new WaterLogDialog();
        Bundle bundle = new Bundle();
        bundle.putString("totalIntake", totalIntake);
        bundle.putInt("pos", pos);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update_water, container, false);
        if (getArguments() != null) {
            // Defaults are "0" and 0 when the keys are absent.
            totalIntake = getArguments().getString("totalIntake", "0");
            position = getArguments().getInt("pos", 0);
        }
        TextView currentWaterIntake = (TextView) rootView.findViewById(R.id.current_water_intake);
        dateView = (TextView) rootView.findViewById(R.id.water_date_view);
        ImageView calView = (ImageView) rootView.findViewById(R.id.calendar_view);
        calView.setOnClickListener(this);
        rootView.findViewById(R.id.water_log_continue_btn).setOnClickListener(this);
        currentWaterIntake.setText(totalIntake);
        // Needs position, so it follows reading the arguments, and needs host, so the dialog must
        // already be attached.
        selectedDate = DateTimeUtils.shiftDaysBack(host.getDayTimestamp(), position);
        LinearLayout logWaterView = (LinearLayout) rootView.findViewById(R.id.log_water_view);
        updateDateLabel();
        bindClickListeners(logWaterView);
        return rootView;
    }

    private void updateDateLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd, MMMM");
        String formattedDate = sdf.format(selectedDate * 1000);
        dateView.setText(formattedDate);
    }

    /**
     * Taps on the image and on the text of each option both reach onClick; the view passed in is
     * the log_water_view container.
     */
    private void bindClickListeners(View rootView) {
        ImageView iv0 = (ImageView) rootView.findViewById(R.id.iv_w0);
        iv0.setOnClickListener(this);
        View iv200 = rootView.findViewById(R.id.iv_w200);
        iv200.setOnClickListener(this);
        View iv500 = rootView.findViewById(R.id.iv_w500);
        iv500.setOnClickListener(this);
        View iv1000 = rootView.findViewById(R.id.iv_w1000);
        iv1000.setOnClickListener(this);
        TextView tv0 = (TextView) rootView.findViewById(R.id.tv_w0);
        tv0.setOnClickListener(this);
        View tv200 = rootView.findViewById(R.id.tv_w200);
        tv200.setOnClickListener(this);
        View tv500 = rootView.findViewById(R.id.tv_w500);
        tv500.setOnClickListener(this);
        View tv1000 = rootView.findViewById(R.id.tv_w1000);
        tv1000.setOnClickListener(this);
        View tvEditGoal = rootView.findViewById(R.id.tv_edit_goal);
        tvEditGoal.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_w0:
            case R.id.tv_w0:
                // the zero option opens manual entry
                WaterLogDialog2.newInstance(totalIntake, selectedDate).show(getFragmentManager(), "updateManually");
                dismiss();
                host.sendAnalyticsEvent("UpdateManuallyUpRevWater", null, false);
                host.sendTrackingEvent("UpdateManuallyUpRevWater", "RevampedWater", host.getPrefs().getString("gid", null), null);
                break;
            case R.id.iv_w200:
            case R.id.tv_w200:
            case R.id.iv_w500:
            case R.id.tv_w500:
            case R.id.iv_w1000:
            case R.id.tv_w1000:
                // the amount to log is carried in the view's tag
                String value = (String) v.getTag();
                if (value != null) {
                    // Logs the tag's amount for selectedDate; a button with no tag only closes the
                    // dialog.
                    host.logWater(value, -1, selectedDate);
                    host.sendAnalyticsEvent("LogWater" + value + "UpRevWater", null, false);
                    host.sendTrackingEvent("LogWater" + value + "UpRevWater", "RevampedWater", host.getPrefs().getString("gid", null), null);
                }
                dismiss();
                break;
            case R.id.water_log_continue_btn:
                // Continue only closes the dialog; nothing is logged.
                dismiss();
                host.sendAnalyticsEvent("ContinueCTAUpRevWater", null, false);
                host.sendTrackingEvent("ContinueCTAUpRevWater", "RevampedWater", host.getPrefs().getString("gid", null), null);
                break;
            case R.id.calendar_view:
                showDatePicker();
                host.sendAnalyticsEvent("OpenCalendarUpRevWater", null, false);
                host.sendTrackingEvent("OpenCalendarUpRevWater", "RevampedWater", host.getPrefs().getString("gid", null), null);
                break;
            case R.id.tv_edit_goal:
                // The goal dialog opens with the host's current goal, then this dialog closes.
                WaterGoalDialog.newInstance(host.getWaterGoal()).show(getFragmentManager(), "updateGoal");
                dismiss();
                host.sendAnalyticsEvent("UpdateGoalCTAUpRevWater", null, false);
                host.sendTrackingEvent("UpdateGoalCTAUpRevWater", "RevampedWater", host.getPrefs().getString("gid", null), null);
                break;
        }
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datePicker,
                              int year,
                              int month,
                              int day) {
            host.sendAnalyticsEvent("OpenCalendarSelectedRevWater", null, false);
            host.sendTrackingEvent("OpenCalendarSelectedRevWater", "RevampedWater", host.getPrefs().getString("gid", null), null);
            Calendar c = Calendar.getInstance();
            // Month is zero-based in both the picker and Calendar, so it passes straight through.
            // Only the date is set, so the time of day stays the current one from getInstance.
            c.set(year, month, day);
            // Stored in seconds, like the value from onCreateView.
            selectedDate = c.getTimeInMillis() / 1000;
            updateDateLabel();
        }
    };

    private void showDatePicker() {
        // Opens the picker on the day held in selectedDate.
        Date date = new Date(selectedDate * 1000);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(host, mDateSetListener,
                year, month, day).show();
    }
}
