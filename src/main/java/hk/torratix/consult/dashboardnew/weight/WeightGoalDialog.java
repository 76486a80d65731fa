/*
 * A full-width, untitled dialog lets the user change their weight goal through the host
 * RevampedWeightActivity. newInstance stores the current target in the arguments, and onCreateView
 * shows it. Save passes the entered text to the host's updateWeightGoal before dismissing. Cancel
 * dismisses and reports analytics and tracking events through the host.
 */
package hk.torratix.consult.dashboardnew.weight;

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

public class WeightGoalDialog extends DialogFragment {

    /**
     * Set in onAttach; the host must be a RevampedWeightActivity, or the cast throws.
     */
    private RevampedWeightActivity activity;

    /**
     * Stays "0" when there are no arguments or no "currentTarget" key.
     */
    private String currentTarget = "0";

    public static WeightGoalDialog newInstance(String currentTarget) {
        WeightGoalDialog fragment = new WeightGoalDialog();
        Bundle args = new Bundle();
        args.putString("currentTarget", currentTarget);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists only once the dialog has started, so it is widened here to full
            // width with height fitted to the content.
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
        // Both overloads store the host, so the field is set whichever one the platform calls.
        activity = (RevampedWeightActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (RevampedWeightActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before content is added to the dialog window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        View view = inflater.inflate(R.layout.fragment_update_weight_goal, container, false);
        final EditText newGoalInput = (EditText) view.findViewById(R.id.input_new_goal);

        if (getArguments() != null){
            currentTarget = getArguments().getString("currentTarget", "0");
        }

        TextView textView = (TextView) view.findViewById(R.id.current_weight_goal);
        textView.setText(currentTarget);
        Button closeButton = (Button) view.findViewById(R.id.cancel_weight_goal);
        Button applyButton = (Button) view.findViewById(R.id.save_weight_goal);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling leaves the goal unchanged and only reports the dismissal.
                dismiss();
                activity.sendAnalyticsEvent("DismissGoalRevWgt", null, false);
                String gid = activity.getPrefs().getString("gid", null);
                activity.sendTrackingEvent("DismissGoalRevWgt", "RevampedWgt", gid, null);
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = newGoalInput.getText().toString().trim();
                // The check is textual: empty input or exactly "0" gets an inline error. Anything
                // else, e.g. "65.5", goes to updateWeightGoal as an unparsed string.
                if(text.isEmpty() || text.trim().equals("0")){
                    newGoalInput.setError("Invalid goal");
                    return;
                }else{
                    newGoalInput.setError(null);
                }
                activity.updateWeightGoal(text);
                dismiss();
            }
        });
        return view;
    }
}
