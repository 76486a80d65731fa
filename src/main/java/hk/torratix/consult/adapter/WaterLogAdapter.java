/*
 * Shows one expandable row per day of water logging, each listing that day's entries as child
 * views, with adding and deleting delegated to the hosting RevampedWaterActivity. Binding rebuilds
 * the entries container from scratch. It shows either a placeholder with an add button, or one
 * child per entry where only the last child carries the add button. Each delete icon opens a
 * confirmation dialog that calls the activity's deleteWaterLog. The arrow toggles the entries'
 * visibility with a half-turn animation and keeps its angle in the view tag. Each user action also
 * sends analytics and tracking events tagged with the stored "gid". SpacingDecoration adds a fixed
 * gap under every item.
 */
package hk.torratix.consult.adapter;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.torratix.R;
import hk.torratix.model.Group;
import hk.torratix.model.Option;
import hk.torratix.consult.dashboardnew.water.RevampedWaterActivity;
import hk.torratix.consult.dashboardnew.water.WaterLogDialog;

import java.util.List;

public class WaterLogAdapter extends RecyclerView.Adapter<WaterLogAdapter.WaterRowHolder> {
    private LayoutInflater inflater;
    private List<Group> days;
    private Context context;
    private RevampedWaterActivity activity;
    /**
     * Scratch value shared by every row's arrow listener; it only holds an angle during a single
     * click. The lasting per-arrow angle lives in each arrow's tag.
     */
    private int rotation;

    /**
     * Constructor
     * @param context
     * @param days
     */
    public WaterLogAdapter(Context context, List<Group> days) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.days = days;
        // The cast requires the context to be a RevampedWaterActivity; any other context throws
        // ClassCastException here.
        activity = (RevampedWaterActivity)context;
    }

    /**
     *      Creates view holder
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public WaterRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rev_water_row, parent, false);
        return new WaterRowHolder(view);
    }

    /**
     *      Binds view holders
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set
     * @param position The position of the item within the adapter's data set
     */
    @Override
    public void onBindViewHolder(final WaterRowHolder holder, final int position) {
        final Group day = days.get(position);
        holder.dateText.setText(day.getTitle());
        holder.consumedText.setText(day.getSubtitle());

        final List<Option> entries = days.get(position).getOptions();
        // Holders are recycled, so without clearing, child views from the previously bound day
        // would pile up under this one.
        holder.entriesLayout.removeAllViews();
        // A null list and an empty list are handled alike: a placeholder appears and the percent
        // text and its divider are hidden.
        if(entries == null || entries.size() == 0) {
            final View emptyView;
            emptyView = inflater.inflate(R.layout.no_water_item, null);
            holder.entriesLayout.addView(emptyView);
            holder.percentText.setVisibility(View.GONE);
            holder.percentDivider.setVisibility(View.GONE);

            // Handles add log
            emptyView.findViewById(R.id.add_water_log).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog receives this day's subtitle and the adapter position captured at
                    // bind time.
                    WaterLogDialog.newInstance(days.get(position).getSubtitle(), position).
                            show(activity.getFragmentManager(), "updateWater");

                    activity.sendAnalyticsEvent("AddCTANoWaterRevWater", null, false);
                    activity.sendTrackingEvent("AddCTANoWaterRevWater", "RevampedWater",
                            activity.getPrefs().getString("gid", null), null);
                }
            });
        } else {
            holder.percentText.setVisibility(View.VISIBLE);
            // The percent label comes from the group's key and is only shown when the day has
            // entries.
            holder.percentText.setText(day.getKey());
            holder.percentDivider.setVisibility(View.VISIBLE);

            for(int i=0; i < entries.size(); i++) {
                // A final copy of the loop index is needed so the delete listener can pass the
                // entry's index within the day, together with the day position, to deleteWaterLog.
                final int logIndex = i;
                Option log = entries.get(i);
                final View row = inflater.inflate(R.layout.water_item, null);
                holder.entriesLayout.addView(row);

                TextView logVal = (TextView)row.findViewById(R.id.water_log_val);
                TextView logTime = (TextView)row.findViewById(R.id.water_log_time);
                ImageView deleteLog = (ImageView)row.findViewById(R.id.cross_water);

                View logEntryDivider = row.findViewById(R.id.log_new_entry_divider);
                LinearLayout addLogLayout = (LinearLayout)row.findViewById(R.id.log_new_entry_layout);
                // Only the last entry shows the add-log divider and button; with 3 entries, that
                // is index 2. Every earlier row hides them.
                if(i == entries.size()-1) {
                    logEntryDivider.setVisibility(View.VISIBLE);
                    addLogLayout.setVisibility(View.VISIBLE);

                    // Handles add log
                    row.findViewById(R.id.add_water_log).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WaterLogDialog.newInstance(days.get(position).getSubtitle(), position).
                                    show(activity.getFragmentManager(), "updateWater");

                            activity.sendAnalyticsEvent("AddCTANewLogWaterRevWater", null, false);
                            activity.sendTrackingEvent("AddCTANewLogWaterRevWater", "RevampedWater",
                                    activity.getPrefs().getString("gid", null), null);
                        }
                    });
                } else {
                    logEntryDivider.setVisibility(View.GONE);
                    addLogLayout.setVisibility(View.GONE);
                }

                logVal.setText(log.getLabel());
                logTime.setText(log.getValue());
                // The entry id is stored on the delete icon and read back on click; it must be a
                // Long for the cast at click time.
                deleteLog.setTag(log.getId());
                deleteLog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Long id = (Long)v.getTag();
                        // An entry without an id gets a delete icon that does nothing when tapped.
                        if(id != null) {
                            final AlertDialog dialog = new AlertDialog.Builder(context).create();
                            dialog.setTitle("Delete Water Log");
                            dialog.setMessage("Are you sure you want to delete this entry?");
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity is asked to delete the entry, and the row view
                                    // is removed from the layout directly rather than by rebinding
                                    // the day.
                                    activity.deleteWaterLog(id, position, logIndex);
                                    holder.entriesLayout.removeView(row);

                                    activity.sendAnalyticsEvent("DeletedWaterLogRevWater", null, false);
                                    activity.sendTrackingEvent("DeletedWaterLogRevWater", "RevampedWater",
                                            activity.getPrefs().getString("gid", null), null);
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    activity.sendAnalyticsEvent("DismissDeleteWaterLogRevWater", null, false);
                                    activity.sendTrackingEvent("DismissDeleteWaterLogRevWater", "RevampedWater",
                                            activity.getPrefs().getString("gid", null), null);
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            }
        }

        // A recycled arrow may still be rotated and tagged from a previous row, so both are reset
        // before the initial state is chosen.
        holder.arrow.setRotation(0);
        holder.arrow.setTag(null);
        // The first day starts expanded with an up arrow; every other day starts collapsed with a
        // down arrow.
        if(position == 0) {
            holder.arrow.setImageResource(R.drawable.ic_up_arrow);
            holder.entriesLayout.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setImageResource(R.drawable.ic_down_arrow);
            holder.entriesLayout.setVisibility(View.GONE);
        }

        // Handles arrow click
        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means the arrow has not been turned since this bind, so the animation
                // starts from 0 degrees.
                if(v.getTag() == null) {
                    rotation = 0;
                }
                else {
                    rotation = (Integer) v.getTag();
                }

                // The arrow animates from its stored angle by a further 180 degrees over 500 ms.
                // The first click goes from 0 to 180. The second goes from 180 to 360, and 360 is
                // stored back as 0.
                ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", rotation, rotation + 180);
                anim.setDuration(500);
                anim.start();

                rotation = rotation + 180;
                rotation = rotation % 360;
                v.setTag(rotation);

                // Visibility is flipped from its current state rather than from the angle, and the
                // event name records which way it went.
                if(holder.entriesLayout.getVisibility() == View.VISIBLE) {
                    holder.entriesLayout.setVisibility(View.GONE);
                    activity.sendAnalyticsEvent("HideDescRevWater", null, false);
                    activity.sendTrackingEvent("HideDescRevWater", "RevampedWater",
                            activity.getPrefs().getString("gid", null), null);
                } else {
                    holder.entriesLayout.setVisibility(View.VISIBLE);
                    activity.sendAnalyticsEvent("ShowDescRevWater", null, false);
                    activity.sendTrackingEvent("ShowDescRevWater", "RevampedWater",
                            activity.getPrefs().getString("gid", null), null);
                }
            }
        });
    }

    /**
     *      Returns the number of water log days
     * @return
     */
    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Caches the row's header views and the container that onBindViewHolder refills with entry
     * rows.
     */
    class WaterRowHolder extends RecyclerView.ViewHolder {
        LinearLayout entriesLayout;
        ImageView arrow;
        TextView dateText;
        TextView consumedText;
        TextView percentText;
        View percentDivider;

        public WaterRowHolder(View itemView) {
            super(itemView);

            entriesLayout = (LinearLayout)itemView.findViewById(R.id.water_row_root_layout);
            arrow = (ImageView)itemView.findViewById(R.id.drop_down);
            dateText = (TextView)itemView.findViewById(R.id.water_date_val);
            consumedText = (TextView)itemView.findViewById(R.id.water_consumed_val);
            percentText = (TextView)itemView.findViewById(R.id.water_percent_val);
            percentDivider = itemView.findViewById(R.id.water_percent_divider);
        }
    }

    /**
     *      Subclass to set vertical space among list items
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set, so every item, including the last, gets `spacing`
            // pixels below it and no other margin.
            outRect.bottom = spacing;
        }
    }
}
