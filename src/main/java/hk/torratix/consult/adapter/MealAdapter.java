/*
 * RecyclerView adapter for a meal plan. Each MealPlan row shows the name, the type, the
 * description, a comply/not-comply radio pair and a generated block of food options. getItems
 * returns groups of Labels: each group becomes a CardView listing its labels with "or" separators
 * between them, and the cards are joined by "and" separators. Compliance taps work like
 * ExerciseAdapter's, but the status is stored in the item's count and type code 1 goes to
 * MainFragmentActivity.markPlanCompliance. MealSpacingDecoration adds a fixed gap below each row.
 */
package hk.torratix.consult.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.torratix.R;
import hk.torratix.api.ComplianceStatus;
import hk.torratix.consult.dashboard.MainFragmentActivity;
import hk.torratix.model.Label;
import hk.torratix.model.MealPlan;

import java.util.ArrayList;
import java.util.List;

public class MealAdapter extends RecyclerView.Adapter<MealAdapter.MealViewHolder> {
    private List<MealPlan> meals;
    private Context context;
    /**
     * The value 2 paints the meal_header background cta_clr_bb; other values keep the layout's
     * colour.
     */
    private int layoutMode;

    public MealAdapter(List<MealPlan> data, Context context, int layoutMode) {
        this.meals = data;
        this.context = context;
        this.layoutMode = layoutMode;
    }

    @Override
    public MealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meal_row, parent, false);
        if (layoutMode == 2){
            View headerLayout = view.findViewById(R.id.meal_header);
            headerLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.cta_clr_bb));
        }
        return new MealViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MealViewHolder viewHolder, final int position) {
        viewHolder.nameView.setText(meals.get(position).getName());
        viewHolder.timeView.setText(meals.get(position).getType());
        viewHolder.calorieView.setText(meals.get(position).getDescription());
        // isActive decides whether the not_marked button is shown at all.
        if (meals.get(position).isActive()) {
            viewHolder.notMarkedButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.notMarkedButton.setVisibility(View.GONE);
        }

        // The item's count holds its compliance status; a value other than these three leaves both
        // radio buttons as they were.
        if (meals.get(position).getCount() == ComplianceStatus.COMPLIED.getValue()) {    //complied
            viewHolder.complyButton.setChecked(true);
            viewHolder.notComplyButton.setChecked(false);
        } else if (meals.get(position).getCount() == ComplianceStatus.NOT_COMPLIED.getValue()) {    //not complied
            viewHolder.complyButton.setChecked(false);
            viewHolder.notComplyButton.setChecked(true);
        } else if (meals.get(position).getCount() == ComplianceStatus.NOT_MARKED.getValue()) {    //not marked
            viewHolder.complyButton.setChecked(false);
            viewHolder.notComplyButton.setChecked(false);
        }


        // The meal id is read back from the tag with a Long cast in the handlers below.
        viewHolder.complyButton.setTag(meals.get(position).getId());
        viewHolder.notComplyButton.setTag(meals.get(position).getId());
        viewHolder.complyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status is captured before the change; count is updated only while the plan
                // has not expired, yet the server call is made either way.
                int oldStatus = meals.get(position).getCount();
                if (!((MainFragmentActivity) context).isPlanExpiredFlag()) {
                    meals.get(position).setCount(ComplianceStatus.COMPLIED.getValue());
                }
                List<Long> mealIds = new ArrayList<>();
                mealIds.add((Long) view.getTag());
                ((MainFragmentActivity) context).markPlanCompliance(mealIds, ComplianceStatus.COMPLIED.getValue(), viewHolder.statusGroup, oldStatus, 1);
            }
        });
        viewHolder.notComplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldStatus = meals.get(position).getCount();
                if (!((MainFragmentActivity) context).isPlanExpiredFlag()) {
                    meals.get(position).setCount(ComplianceStatus.NOT_COMPLIED.getValue());
                }
                List<Long> mealIds = new ArrayList<>();
                mealIds.add((Long) view.getTag());
                ((MainFragmentActivity) context).markPlanCompliance(mealIds, ComplianceStatus.NOT_COMPLIED.getValue(), viewHolder.statusGroup, oldStatus, 1);
            }
        });

        //dynamic nested CardView
        final List<List<Label>> data = meals.get(position).getItems();
        // Rows are recycled, so without this a reused row would keep the previous meal's cards and
        // append the new ones after them.
        viewHolder.detailsLayout.removeAllViews();
        // Numbers the cards 1, 2, and so on within this row; it serves as each card's view id and
        // marks the last group.
        int count = 0;
        for (List<Label> labels : data) {
            ViewGroup.LayoutParams cvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            CardView cv = new CardView(context);
            // Padding and radius are raw pixel values, not density-scaled.
            cv.setPadding(8, 8, 8, 8);
            cv.setRadius(6);
            cv.setId(++count);
            cv.setCardBackgroundColor(context.getResources().getColor(R.color.card_bg));
            cv.setLayoutParams(cvParams);

            LinearLayout labelLayout = new LinearLayout(context);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayout.setLayoutParams(lParams);
            labelLayout.setOrientation(LinearLayout.VERTICAL);
            int lCount = 0;

            // One LayoutParams instance is shared by every label TextView in the card.
            LinearLayout.LayoutParams tvParams;
            tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for (Label label : labels) {
                TextView tView = new TextView(context);
                // Label ids restart at 1 in each card.
                tView.setId(++lCount);
                tView.setPadding(0, 14, 0, 14);
                tView.setText(label.getText());
                tView.setGravity(Gravity.CENTER);
                tView.setTextColor(Color.BLACK);
                tView.setLayoutParams(tvParams);
                labelLayout.addView(tView, tvParams);
                // With 3 labels, lCount reaches 1 and 2 before the check passes and 3 after it
                // fails, giving label, or, label, or, label.
                if (lCount < labels.size()) {
                    addOrSeparator(labelLayout);
                }
            }
            cv.addView(labelLayout); // adding inner linear layout into cardview
            viewHolder.detailsLayout.addView(cv);
            // With 2 groups, only the first card is followed by a separator, giving card, and,
            // card; an empty getItems list adds nothing.
            if (count < data.size()) {
                addAndSeparator(viewHolder);
            }
        }
    }

    private void addAndSeparator(MealViewHolder viewHolder) {
        // Inflating with a null root drops the separator's root layout_ attributes, so
        // detailsLayout's defaults apply.
        View v = LayoutInflater.from(context).inflate(R.layout.and_seperator, null);
        viewHolder.detailsLayout.addView(v);
    }

    private void addOrSeparator(LinearLayout layout) {
        // Also inflated without a root, so the separator takes labelLayout's default LayoutParams.
        View v = LayoutInflater.from(context).inflate(R.layout.or_seperator, null);
        layout.addView(v);
    }

    @Override
    public int getItemCount() {
        return meals.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Static holder caching the row's views, including detailsLayout, which onBindViewHolder fills
     * with cards.
     */
    public static class MealViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView timeView;
        TextView calorieView;
        ImageButton notMarkedButton;
        RadioButton complyButton;
        RadioButton notComplyButton;
        RadioGroup statusGroup;
        CardView card;

        LinearLayout detailsLayout;

        public MealViewHolder(View v) {
            super(v);
            card = (CardView) v.findViewById(R.id.cv);
            nameView = (TextView) v.findViewById(R.id.mName);
            timeView = (TextView) v.findViewById(R.id.mTime);
            calorieView = (TextView) v.findViewById(R.id.mCal);
            notMarkedButton = (ImageButton) v.findViewById(R.id.not_marked);
            statusGroup = (RadioGroup) v.findViewById(R.id.meal_status);
            complyButton = (RadioButton) v.findViewById(R.id.mark_comply);
            notComplyButton = (RadioButton) v.findViewById(R.id.mark_not_comply);
            detailsLayout = (LinearLayout) v.findViewById(R.id.meal_details);

        }
    }

    /**
     * Adds the same pixel gap below every row, including the last one.
     */
    public static class MealSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public MealSpacingDecoration(final int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom inset is set; the other sides stay at zero as RecyclerView passes
            // them in.
            outRect.bottom = spacing;
        }

    }
}
