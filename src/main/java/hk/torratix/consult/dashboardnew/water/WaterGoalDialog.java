/*
 * Shows a titleless, full-width dialog where the user sees the current water goal and today's
 * date, then types a new goal. The host RevampedWaterActivity is captured on attach. When Save is
 * pressed it receives the trimmed text through updateGoal. Save and Cancel both dismiss the dialog
 * and report analytics and tracking events through that activity, using the stored "gid"
 * preference.
 */
package hk.torratix.consult.dashboardnew.water;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hk.torratix.R;

import java.text.SimpleDateFormat;

public class WaterGoalDialog extends DialogFragment {
    /**
     * Host activity, set in onAttach. The cast there means this dialog can only be attached to a
     * RevampedWaterActivity; any other host throws ClassCastException.
     */
    private RevampedWaterActivity activity;
    /**
     * Text shown as the current goal. It stays "0" when there are no arguments or the
     * "currentTarget" key is absent.
     */
    private String currentGoal = "0";

    /**
     * Stores the goal in the arguments bundle rather than a field, so a fragment that the
     * framework recreates with the no-argument constructor still has it.
     */
    public static WaterGoalDialog newInstance(String currentTarget) {
        WaterGoalDialog frag = new WaterGoalDialog();
        Bundle args = new Bundle();
        args.putString("currentTarget", currentTarget);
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
            // Set in onStart because the window exists by then. MATCH_PARENT stretches the dialog
            // across the screen, and WRAP_CONTENT sizes its height to the inflated form.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attaches the enter and exit animation style to the dialog window. This assumes the
        // fragment is shown as a dialog, since getDialog() is dereferenced without a check.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both overloads store the host because older platforms call only onAttach(Activity) and
        // newer ones call onAttach(Context). Either path sets activity before the click listeners
        // use it.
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
        // The no-title feature must be requested before the dialog gets its content, which
        // DialogFragment installs after onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_update_water_goal, container, false);

        final EditText newGoalInput = (EditText)v.findViewById(R.id.input_new_goal);

        if (getArguments() != null) {
            currentGoal = getArguments().getString("currentTarget", "0");
        }

        TextView currentGoalView = (TextView)v.findViewById(R.id.current_water_goal);
        currentGoalView.setText(currentGoal);
        TextView waterGoalDate = (TextView)v.findViewById(R.id.water_goal_date);
        long now = System.currentTimeMillis();
        // Formats today with the default locale and time zone, e.g. "Mon 05, January". The date is
        // only displayed and is not passed on.
        String dispDate = new SimpleDateFormat("EEE dd, MMMM").format(now);
        waterGoalDate.setText(dispDate);

        Button cancelGoalUpdateButton = (Button)v.findViewById(R.id.cancel_water_goal);
        Button saveGoalUpdateButton = (Button)v.findViewById(R.id.save_water_goal);

        cancelGoalUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                activity.sendAnalyticsEvent("DismissWaterGoalRevWater", null, false);
                activity.sendTrackingEvent("DismissWaterGoalRevWater", "RevampedWater", activity.getPrefs().getString("gid", null), null);
            }
        });

        saveGoalUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness after trimming is checked, so any other text, including
                // non-numeric input, reaches updateGoal unchanged.
                String inputGoal = newGoalInput.getText().toString().trim();
                if (inputGoal.isEmpty()) {
                    newGoalInput.setError("New goal cannot be empty");
                } else {
                    // Clears an error left by an earlier empty submit before the goal is handed to
                    // the activity.
                    newGoalInput.setError(null);
                    activity.updateGoal(inputGoal);
                    dismiss();
                    activity.sendAnalyticsEvent("SaveWaterGoalRevWater", null, false);
                    activity.sendTrackingEvent("SaveWaterGoalRevWater", "RevampedWater", activity.getPrefs().getString("gid", null), null);
                }
            }
        });

        return v;
    }
}
