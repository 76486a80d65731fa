/*
 * RecyclerView adapter for a plan's exercises. Each OrderDetails row shows the name, the rest time
 * and a tick/cross pair of radio buttons for compliance. A tap updates the item's compliance
 * locally unless the plan has expired. It then passes the exercise id, the new status, the row's
 * RadioGroup, the previous status and type code 2 to MainFragmentActivity.markPlanCompliance. The
 * context must therefore be a MainFragmentActivity for the casts in the click handlers to succeed.
 */
package hk.torratix.consult.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.torratix.R;
import hk.torratix.api.ComplianceStatus;
import hk.torratix.consult.dashboard.MainFragmentActivity;
import hk.torratix.model.OrderDetails;

import java.util.ArrayList;
import java.util.List;

public class ExerciseAdapter extends RecyclerView.Adapter<ExerciseAdapter.ExerciseViewHolder> {

    private LayoutInflater inflater;
    private List<OrderDetails> exercises;
    private Context context;

    /**
     * The value 2 gives the rest-time text the cta_clr_bb colour; any other value keeps the
     * layout's colour.
     */
    private int layoutMode;

    public ExerciseAdapter(Context context, List<OrderDetails> data, int layoutMode) {
        inflater = LayoutInflater.from(context);
        this.exercises = data;
        this.context = context;
        this.layoutMode = layoutMode;
    }

    @Override
    public ExerciseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.exercise_row, parent, false);
        // Applied at inflation, so every row this adapter creates gets the colour, not just the
        // rows bound later.
        if (layoutMode == 2){
            TextView restText = (TextView) view.findViewById(R.id.restTxtView);
            restText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.cta_clr_bb));
        }
        return new ExerciseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ExerciseViewHolder viewHolder, final int position) {
        viewHolder.nameView.setText(exercises.get(position).getName());
        viewHolder.restView.setText(exercises.get(position).getRestTime());
        // Any compliance value other than these three leaves both buttons as they were.
        if (exercises.get(position).getCompliance() == ComplianceStatus.NOT_COMPLIED.getValue()) {
            viewHolder.tickButton.setChecked(false);
            viewHolder.crossButton.setChecked(true);
        } else if (exercises.get(position).getCompliance() == ComplianceStatus.COMPLIED.getValue()) {
            viewHolder.tickButton.setChecked(true);
            viewHolder.crossButton.setChecked(false);
        } else if (exercises.get(position).getCompliance() == ComplianceStatus.NOT_MARKED.getValue()) {
            viewHolder.tickButton.setChecked(false);
            viewHolder.crossButton.setChecked(false);
        }

        // The exercise id is stored on both buttons and read back with a Long cast in the click
        // handlers.
        viewHolder.tickButton.setTag(exercises.get(position).getId());
        viewHolder.crossButton.setTag(exercises.get(position).getId());
        viewHolder.tickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status is read before any change, so markPlanCompliance receives both the
                // previous and the requested value.
                int oldStatus = exercises.get(position).getCompliance();
                // On an expired plan the item keeps its old status, but markPlanCompliance is
                // still called.
                if (!((MainFragmentActivity) context).isPlanExpiredFlag()) {
                    exercises.get(position).setCompliance(ComplianceStatus.COMPLIED.getValue());
                }
                List<Long> exerciseIds = new ArrayList<>();
                exerciseIds.add((Long) view.getTag());
                ((MainFragmentActivity) context).markPlanCompliance(exerciseIds, ComplianceStatus.COMPLIED.getValue(), viewHolder.statusGroup, oldStatus, 2);
            }
        });
        viewHolder.crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the tick handler, with NOT_COMPLIED as the requested status.
                int oldStatus = exercises.get(position).getCompliance();
                if (!((MainFragmentActivity) context).isPlanExpiredFlag()) {
                    exercises.get(position).setCompliance(ComplianceStatus.NOT_COMPLIED.getValue());
                }
                List<Long> exerciseIds = new ArrayList<>();
                exerciseIds.add((Long) view.getTag());
                ((MainFragmentActivity) context).markPlanCompliance(exerciseIds, ComplianceStatus.NOT_COMPLIED.getValue(), viewHolder.statusGroup, oldStatus, 2);
            }
        });
    }

    @Override
    public int getItemCount() {
        return exercises.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only defers to the base class.
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Caches the row's views, including the RadioGroup that is handed to markPlanCompliance.
     */
    public class ExerciseViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView restView;
        RadioButton tickButton;
        RadioButton crossButton;
        RadioGroup statusGroup;

        public ExerciseViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.exerciseNm);
            restView = (TextView) itemView.findViewById(R.id.restTxtView);
            tickButton = (RadioButton) itemView.findViewById(R.id.tickBtn);
            crossButton = (RadioButton) itemView.findViewById(R.id.crossBtn);
            statusGroup = (RadioGroup) itemView.findViewById(R.id.ex_status);
        }

    }
}
