/*
 * Binds a list of OrderDetails as exercise rows, each with sets, time, reps, calories, a
 * description block, a rest row and a comply radio button inside a swipe layout. onBindViewHolder
 * resets each recycled row from the item's compliance value. The holder's listeners are set once
 * in its constructor; they change that value in the shared list and pass the change to the hosting
 * RevampedExerciseActivity through complyExercises. A complied row is collapsed and its drag is
 * unlocked, and only then does a bottomWrapper click undo compliance. Any other value gives an
 * expanded, drag-locked row, and an item at 0 or -1 becomes complied when its radio button is
 * tapped. The constructor's Context must be a RevampedExerciseActivity, since every listener casts
 * it.
 */
package hk.torratix.consult.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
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
import hk.torratix.consult.dashboardnew.exercise.RevampedExerciseActivity;
import hk.torratix.model.OrderDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows for OrderDetails used as exercises. getCompliance() holds the compliance state: 1 means
 * complied, and 0 or -1 mean not yet complied.
 */
public class RevExerciseAdapter extends RecyclerView.Adapter<RevExerciseAdapter.ExerciseViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private List<OrderDetails> exercises;
    /**
     * Scratch value for the drop-down click handler. It is reloaded from the clicked view's tag on
     * each click, so each row's real angle lives in the tag, not here.
     */
    private int rotation;

    public RevExerciseAdapter(Context context, List<OrderDetails> exercises) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.exercises = exercises;
    }

    @Override
    public ExerciseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rev_exercise_row, parent, false);
        return new ExerciseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ExerciseViewHolder holder, int position) {

        //Swipe Listener
        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener());

        OrderDetails exercise = exercises.get(position);

        holder.name.setText(exercise.getName());    //Exercise Name
        holder.sets.setText(exercise.getSets());   //Sets
        holder.time.setText(exercise.getDuration()); //Time
        holder.reps.setText(exercise.getReps());   //Reps
        holder.descText.setText(exercise.getDescription()); //Description
        holder.calories.setText(exercise.getCalBurnt()); //Calories

        //Setting Rest view
        if (position == getItemCount() - 1) {
            holder.restLayout.setVisibility(View.GONE);
        } else {
            holder.restLayout.setVisibility(View.VISIBLE);
            holder.restView.setText(exercise.getRestTime());
            // getRestIcon() picks the rest icon: 2 is walk, 3 is run, and 1 or any other value is
            // rest.
            switch (exercise.getRestIcon()) {
                case 1:
                    holder.restIcon.setImageResource(R.drawable.rest_ic);
                    break;
                case 2:
                    holder.restIcon.setImageResource(R.drawable.walk_ic);
                    break;
                case 3:
                    holder.restIcon.setImageResource(R.drawable.run_ic);
                    break;
                default:
                    holder.restIcon.setImageResource(R.drawable.rest_ic);
                    break;
            }
        }

        // The arrow's rotation and tag are reset because a recycled view may still be turned from
        // an earlier item. The click handler below reads a null tag as 0.
        holder.dropDown.setRotation(0);
        holder.dropDown.setTag(null);

        //Exercise Completed or not
        if (exercise.getCompliance() == 1) {
            collapseDesc(holder);
            holder.dropDown.setImageResource(R.drawable.ic_down_arrow);
            // setChecked here also reaches the listener set in the holder, which ignores it
            // because isPressed() is false for a change made in code.
            holder.complyButton.setChecked(true);
            holder.swipeLayout.setLockDrag(false);
            holder.swipeLayout.close(true);
        } else {
            expandDesc(holder);
            holder.dropDown.setImageResource(R.drawable.ic_up_arrow);
            holder.complyButton.setChecked(false);
            holder.swipeLayout.setLockDrag(true);
            holder.swipeLayout.close(true);
        }

        //Show Description Layout Button Listener
        holder.dropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.getTag() == null) {
                    rotation = 0;
                } else {
                    rotation = (Integer) view.getTag();
                }

                // Each click turns the arrow a further 180 degrees from its stored angle. With a
                // null tag it animates 0 to 180 and stores 180; the next click animates 180 to 360
                // and stores 0, so the tag only ever holds 0 or 180.
                ObjectAnimator ani = ObjectAnimator.ofFloat(view, "rotation", rotation, rotation + 180);
                ani.setDuration(500);
                ani.start();
                rotation += 180;
                rotation = rotation % 360;  // flip it up instead of doing endless rotation
                view.setTag(rotation);

                // The toggle follows descLayout's visibility, not the stored angle. Bind sets both
                // together, which keeps the arrow and the block in step.
                if (holder.descLayout.getVisibility() == View.VISIBLE) {
                    collapseDesc(holder);
                    ((RevampedExerciseActivity) context).sendAnalyticsEvent("HideDescRevEx", null, false);
                    ((RevampedExerciseActivity) context).sendTrackingEvent("HideDescRevEx", "RevampedEx",
                            ((RevampedExerciseActivity) context).getPrefs().getString("gid", null), null);
                } else {
                    ((RevampedExerciseActivity) context).sendAnalyticsEvent("ShowDescRevEx", null, false);
                    ((RevampedExerciseActivity) context).sendTrackingEvent("ShowDescRevEx", "RevampedEx",
                            ((RevampedExerciseActivity) context).getPrefs().getString("gid", null), null);
                    expandDesc(holder);
                }
            }
        });
    }

    /**
     * Hides the description and lets the root layout wrap its content height. expandDesc differs
     * only in showing it and making the root match its parent's height. Both replace the params
     * outright, so margins or weight from the layout file are not kept on these two views.
     */
    private void collapseDesc(ExerciseViewHolder holder) {
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        holder.descLayout.setVisibility(View.GONE);
        holder.rootLayout.setLayoutParams(rootParams);
        holder.bottomWrapper.setLayoutParams(bottomParams);
    }

    private void expandDesc(ExerciseViewHolder holder) {
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        holder.descLayout.setVisibility(View.VISIBLE);
        holder.rootLayout.setLayoutParams(rootParams);
        holder.bottomWrapper.setLayoutParams(bottomParams);
    }

    @Override
    public int getItemCount() {
        return exercises.size();
    }

    /**
     * Looks up the row's views once and sets the two comply listeners. These read the item through
     * getAdapterPosition() when they fire, not a bound position, so they act on whatever item the
     * recycled holder currently shows.
     */
    class ExerciseViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rootLayout, bottomWrapper, descLayout, restLayout;
        TextView name, sets, time, reps, descText, calories, restView;
        RadioGroup complyGroup;
        RadioButton complyButton;
        ImageView dropDown, restIcon;

        SwipeRevealLayout swipeLayout;

        public ExerciseViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe);

            name = (TextView) itemView.findViewById(R.id.rev_exercise_name);

            complyGroup = (RadioGroup) itemView.findViewById(R.id.comply_radio_group);
            complyButton = (RadioButton) itemView.findViewById(R.id.comply_radio_btn);

            rootLayout = (LinearLayout) itemView.findViewById(R.id.root_surface_layout);
            bottomWrapper = (LinearLayout) itemView.findViewById(R.id.bottom_wrapper);

            descLayout = (LinearLayout) itemView.findViewById(R.id.desc_layout);

            restLayout = (LinearLayout) itemView.findViewById(R.id.rest_view_layout);
            dropDown = (ImageView) itemView.findViewById(R.id.drop_down);

            sets = (TextView) itemView.findViewById(R.id.rev_ex_sets);
            time = (TextView) itemView.findViewById(R.id.rev_ex_time);
            reps = (TextView) itemView.findViewById(R.id.rev_ex_reps);
            descText = (TextView) itemView.findViewById(R.id.rev_exercise_desc);
            calories = (TextView) itemView.findViewById(R.id.rev_ex_cal);

            restView = (TextView) itemView.findViewById(R.id.restView);
            restIcon = (ImageView) itemView.findViewById(R.id.restIcn);

            bottomWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The value is read before it is changed so the old value can go to
                    // complyExercises as its last argument. Only a complied item (1) reacts; a
                    // click on any other row does nothing.
                    int compliance = exercises.get(getAdapterPosition()).getCompliance();
                    if (compliance == 1) {
                        ((RevampedExerciseActivity) context).sendAnalyticsEvent("UncomplyRevEx", null, false);
                        ((RevampedExerciseActivity) context).sendTrackingEvent("UncomplyRevEx", "RevampedEx",
                                ((RevampedExerciseActivity) context).getPrefs().getString("gid", null), null);

                        // The shared list is updated before the activity is called, so any later
                        // bind of this row already shows it as not complied.
                        exercises.get(getAdapterPosition()).setCompliance(0);
                        swipeLayout.close(true);
                        List<Long> ids = new ArrayList<>();
                        ids.add(exercises.get(getAdapterPosition()).getId());
                        ((RevampedExerciseActivity) context).complyExercises(ids, ComplianceStatus.NOT_COMPLIED.getValue(), getAdapterPosition(), compliance);
                    }
                }
            });

            complyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    int compliance = exercises.get(getAdapterPosition()).getCompliance();
                    // Only 0 and -1 can be complied here. Bind shows every value other than 1 as
                    // unchecked, so an item holding some other value looks uncomplied but ignores
                    // the tap.
                    if ((compliance == 0 || compliance == -1) && compoundButton.isPressed()) {
                        ((RevampedExerciseActivity) context).sendAnalyticsEvent("ComplyRevEx", null, false);
                        ((RevampedExerciseActivity) context).sendTrackingEvent("ComplyRevEx", "RevampedEx",
                                ((RevampedExerciseActivity) context).getPrefs().getString("gid", null), null);
                        // The player releases itself when playback completes, so each tap creates
                        // and frees its own MediaPlayer.
                        MediaPlayer player = MediaPlayer.create(context, R.raw.yeah);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        player.start();

                        // Set to 1 before complyExercises is called with COMPLIED, the position
                        // and the pre-tap value held in compliance.
                        exercises.get(getAdapterPosition()).setCompliance(1);
                        List<Long> ids = new ArrayList<>();
                        ids.add(exercises.get(getAdapterPosition()).getId());
                        ((RevampedExerciseActivity) context).complyExercises(ids, ComplianceStatus.COMPLIED.getValue(), getAdapterPosition(), compliance);
                    }
                }
            });
        }
    }
}
