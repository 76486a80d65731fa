/*
 * Binds a list of MealPlan items as meal rows, each with a name, two text fields, a description
 * built from grouped labels, a clock icon and a comply radio button inside a swipe layout. The
 * row's state comes from getPosition() and takes four forms in bind: 1 and 2 show the comply
 * button unchecked or checked, 3 shows the clock, and any other value dims the row. The holder's
 * listeners move an item between 1 and 2 in the shared list and report it to the hosting
 * RevampedDietActivity through complyPlans, so the constructor's Context must be that activity.
 * BottomSpaceDecoration is a separate item decoration that adds fixed space under each row.
 */
package hk.torratix.consult.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import hk.torratix.R;
import hk.torratix.api.ComplianceStatus;
import hk.torratix.consult.dashboardnew.diet.RevampedDietActivity;
import hk.torratix.model.Label;
import hk.torratix.model.MealPlan;

import java.util.ArrayList;
import java.util.List;

public class RevMealAdapter extends RecyclerView.Adapter<RevMealAdapter.MealViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private List<MealPlan> meals;
    /**
     * Scratch value for the drop-down handler, reloaded from the clicked view's tag on every
     * click; the tag, not this field, holds each row's angle.
     */
    private int rotation;

    public RevMealAdapter(Context context, List<MealPlan> meals) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.meals = meals;
    }

    @Override
    public MealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rev_meal_row, parent, false);
        return new MealViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MealViewHolder viewHolder, int position) {

        //Swipe Listener
        viewHolder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener());
        //Assigning Clock Animation
        startDrawableAnimation(viewHolder.clockIcon);

        viewHolder.mealName.setText(meals.get(position).getName());

        // The calorie field shows getDescription() and the time field shows getType(); the
        // description block below is built from getItems() instead.
        viewHolder.calorie.setText(meals.get(position).getDescription());
        viewHolder.time.setText(meals.get(position).getType());

        // Reset because the view may be recycled, so the click handler starts a reused row from 0
        // degrees.
        viewHolder.dropDown.setRotation(0);
        viewHolder.dropDown.setTag(null);

        //Setting Radio Button options
        int mealState = meals.get(position).getPosition();
        // States 1 and 2 differ only in check state and drag lock. Drag is unlocked only in state
        // 2, the one state in which the bottomWrapper click acts. State 3 and all other values
        // keep the row expanded with the comply group hidden, so none of them can be complied by
        // tapping.
        if (mealState == 1) {
            viewHolder.rootLayout.setAlpha(1F);
            viewHolder.clockIcon.setVisibility(View.GONE);
            viewHolder.complyGroup.setVisibility(View.VISIBLE);
            // setChecked in bind also reaches the holder's listener, which skips it because
            // isPressed() is false for changes made in code.
            viewHolder.complyButton.setChecked(false);
            collapseDesc(viewHolder);
            viewHolder.dropDown.setImageResource(R.drawable.ic_down_arrow);
            viewHolder.swipeLayout.setLockDrag(true);
            viewHolder.swipeLayout.close(true);
        } else if (mealState == 2) {
            viewHolder.rootLayout.setAlpha(1F);
            viewHolder.clockIcon.setVisibility(View.GONE);
            viewHolder.complyGroup.setVisibility(View.VISIBLE);
            viewHolder.complyButton.setChecked(true);
            collapseDesc(viewHolder);
            viewHolder.dropDown.setImageResource(R.drawable.ic_down_arrow);
            viewHolder.swipeLayout.setLockDrag(false);
            viewHolder.swipeLayout.close(true);
        } else if (mealState == 3) {
            viewHolder.rootLayout.setAlpha(1F);
            viewHolder.clockIcon.setVisibility(View.VISIBLE);
            viewHolder.complyGroup.setVisibility(View.GONE);
            expandDesc(viewHolder);
            viewHolder.dropDown.setImageResource(R.drawable.ic_up_arrow);
            viewHolder.swipeLayout.setLockDrag(true);
            viewHolder.swipeLayout.close(true);
        } else {
            // Any state other than 1, 2 or 3, including 0 and negatives, lands here and is drawn
            // at 40% opacity.
            viewHolder.rootLayout.setAlpha(0.4F);
            viewHolder.clockIcon.setVisibility(View.GONE);
            viewHolder.complyGroup.setVisibility(View.GONE);
            expandDesc(viewHolder);
            viewHolder.dropDown.setImageResource(R.drawable.ic_up_arrow);
            viewHolder.swipeLayout.setLockDrag(true);
            viewHolder.swipeLayout.close(true);
        }

        //Set description as items: "or" within a group, "and" between groups
        StringBuilder description = new StringBuilder();
        // Labels in one group join with " or " and groups join with " and ", so groups [A, B] and
        // [C] give "A or B and C". A group's first separator depends on whether any text exists
        // yet. Groups [] and [C] therefore give just "C", and an empty list leaves the text empty.
        for (List<Label> group : meals.get(position).getItems()) {
            String separator = description.length() == 0 ? "" : " and ";
            for (Label item : group) {
                description.append(separator).append(item.getText());
                separator = " or ";
            }
        }
        viewHolder.descText.setText(description);

        //For Show Description Arrow Listener
        viewHolder.dropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.getTag() == null) {
                    rotation = 0;
                } else {
                    rotation = (Integer) view.getTag();
                }

                // Turns the arrow 180 degrees from the angle in the tag (null counts as 0) and
                // stores the result mod 360, so the tag alternates between 180 and 0.
                ObjectAnimator ani = ObjectAnimator.ofFloat(view, "rotation", rotation, rotation + 180);
                ani.setDuration(500);
                ani.start();
                rotation += 180;
                rotation = rotation % 360;  // flip it up instead of doing endless rotation
                view.setTag(rotation);

                // Toggles on descText's visibility; in this adapter collapseDesc and expandDesc
                // hide and show descText itself rather than a surrounding layout.
                if (viewHolder.descText.getVisibility() == View.VISIBLE) {
                    collapseDesc(viewHolder);
                    ((RevampedDietActivity) context).sendAnalyticsEvent("HideDescRevDiet", null, false);
                    ((RevampedDietActivity) context).sendTrackingEvent("HideDescRevDiet", "RevampedDiet",
                            ((RevampedDietActivity) context).getPrefs().getString("gid", null), null);
                } else {
                    ((RevampedDietActivity) context).sendAnalyticsEvent("ShowDescRevDiet", null, false);
                    ((RevampedDietActivity) context).sendTrackingEvent("ShowDescRevDiet", "RevampedDiet",
                            ((RevampedDietActivity) context).getPrefs().getString("gid", null), null);
                    expandDesc(viewHolder);
                }
            }
        });
    }

    /**
     * Hides the description and lets the root wrap its content; expandDesc differs only in showing
     * it and making the root match its parent's height. Fresh params replace the old ones, so
     * margins and weight from the layout file are not kept.
     */
    private void collapseDesc(MealViewHolder viewHolder) {
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        viewHolder.descText.setVisibility(View.GONE);
        viewHolder.rootLayout.setLayoutParams(rootParams);
        viewHolder.bottomWrapper.setLayoutParams(bottomParams);
    }

    private void expandDesc(MealViewHolder viewHolder) {
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        viewHolder.descText.setVisibility(View.VISIBLE);
        viewHolder.rootLayout.setLayoutParams(rootParams);
        viewHolder.bottomWrapper.setLayoutParams(bottomParams);
    }

    @Override
    public int getItemCount() {
        return meals.size();
    }

    /**
     * Views are looked up once per holder. Both listeners read the item through
     * getAdapterPosition() when they fire, so they follow the item the recycled holder currently
     * shows.
     */
    class MealViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rootLayout, bottomWrapper;
        TextView mealName, calorie, time, descText;
        ImageView dropDown, clockIcon;
        RadioGroup complyGroup;
        RadioButton complyButton;

        SwipeRevealLayout swipeLayout;

        public MealViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe);

            clockIcon = (ImageView) itemView.findViewById(R.id.clock);

            complyGroup = (RadioGroup) itemView.findViewById(R.id.comply_radio_group);
            complyButton = (RadioButton) itemView.findViewById(R.id.comply_radio_btn);

            rootLayout = (LinearLayout) itemView.findViewById(R.id.root_surface_layout);
            bottomWrapper = (LinearLayout) itemView.findViewById(R.id.bottom_wrapper);

            dropDown = (ImageView) itemView.findViewById(R.id.drop_down);

            mealName = (TextView) itemView.findViewById(R.id.rev_meal_name);
            calorie = (TextView) itemView.findViewById(R.id.rev_meal_calorie);
            time = (TextView) itemView.findViewById(R.id.rev_meal_time);
            descText = (TextView) itemView.findViewById(R.id.rev_meal_desc);

            bottomWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only a complied meal (state 2) reacts. The prior state is kept in mealState
                    // and passed as complyPlans' last argument after the list item is set back to
                    // 1.
                    int mealState = meals.get(getAdapterPosition()).getPosition();
                    if (mealState == 2) {
                        ((RevampedDietActivity) context).sendAnalyticsEvent("UncomplyRevDiet", null, false);
                        ((RevampedDietActivity) context).sendTrackingEvent("UncomplyRevDiet", "RevampedDiet",
                                ((RevampedDietActivity) context).getPrefs().getString("gid", null), null);

                        meals.get(getAdapterPosition()).setPosition(1);
                        swipeLayout.close(true);
                        List<Long> ids = new ArrayList<>();
                        ids.add(meals.get(getAdapterPosition()).getId());
                        ((RevampedDietActivity) context).complyPlans(ids, ComplianceStatus.NOT_COMPLIED.getValue(), getAdapterPosition(), mealState);
                    }
                }
            });

            complyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    int mealState = meals.get(getAdapterPosition()).getPosition();
                    // Only state 1 complies, so a meal already at 2 does not send a second
                    // complyPlans call.
                    if (mealState == 1 && compoundButton.isPressed()) {
                        ((RevampedDietActivity) context).sendAnalyticsEvent("ComplyRevDiet", null, false);
                        ((RevampedDietActivity) context).sendTrackingEvent("ComplyRevDiet", "RevampedDiet",
                                ((RevampedDietActivity) context).getPrefs().getString("gid", null), null);
                        // The player releases itself on completion, so each tap creates and frees
                        // its own MediaPlayer.
                        MediaPlayer player = MediaPlayer.create(context, R.raw.burp_sound);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        player.start();

                        // The list item is set to 2 before complyPlans is called with COMPLIED,
                        // the position and the pre-tap state.
                        meals.get(getAdapterPosition()).setPosition(2);
                        List<Long> ids = new ArrayList<>();
                        ids.add(meals.get(getAdapterPosition()).getId());
                        ((RevampedDietActivity) context).complyPlans(ids, ComplianceStatus.COMPLIED.getValue(), getAdapterPosition(), mealState);
                    }
                }
            });
        }
    }

    /**
     * Starts the drawable only if it implements Animatable; a static or missing drawable is left
     * alone, since instanceof is false for null.
     */
    private void startDrawableAnimation(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();

        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    /**
     * Adds the same bottom offset under every item, the last one included. getItemOffsets works in
     * pixels, so the value is used as pixels.
     */
    public static class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
        private final int bottomOffset;

        public BottomSpaceDecoration(int bottom) {
            bottomOffset = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.bottom = bottomOffset;
        }
    }
}
