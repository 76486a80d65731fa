/*
 * RecyclerView adapter that lists consult notifications from TimelineEntry items. Each row is
 * inflated from consult_notif_row and shows an icon, the title, the subtitle and the timestamp.
 * The icon is looked up in NotificationIcon by the entry's id, with the launcher icon as the
 * fallback. The adapter keeps the list it is given rather than a copy, so the caller's later
 * changes to it appear after the adapter is notified.
 */
package hk.torratix.consult.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.torratix.R;
import hk.torratix.consult.notification.gcm.NotificationIcon;
import hk.torratix.model.TimelineEntry;

import java.util.List;
import java.util.Map;

public class ConsultNotificationAdapter extends RecyclerView.Adapter<ConsultNotificationAdapter.ConsultNotificationViewHolder>{

    private LayoutInflater inflater;
    private List<TimelineEntry> notifications;

    public ConsultNotificationAdapter(Context context, List<TimelineEntry> data ){
        inflater = LayoutInflater.from(context);
        this.notifications = data;
    }

    @Override
    public ConsultNotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.consult_notif_row, parent, false);
        return new ConsultNotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConsultNotificationViewHolder viewHolder, int position) {
        TimelineEntry current =  notifications.get(position);
        // The lookup runs for every entry, including those with id 0, before the check below.
        Map<String, Integer> icons = NotificationIcon.getIconsByTypeId(current.getId());
        int ic =  R.drawable.ic_launcher;
        // Id 0 or a null map keeps the launcher icon; otherwise the map's "large" entry is shown.
        if (current.getId() != 0 && icons != null){
            ic = icons.get("large");
        }


        viewHolder.icon.setImageResource(ic);
        viewHolder.titleView.setText(current.getTitle());
        viewHolder.descView.setText(current.getSubtitle());
        viewHolder.timeView.setText(current.getTimestamp());
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Looks up the four child views once per inflated row, so later binds reuse them without
     * calling findViewById again.
     */
    public class ConsultNotificationViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView titleView;
        TextView descView;
        TextView timeView;

        public ConsultNotificationViewHolder(View itemView){
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.consult_notif_ic);
            titleView = (TextView) itemView.findViewById(R.id.consult_notif_title);
            descView = (TextView) itemView.findViewById(R.id.consult_notif_desc);
            timeView = (TextView) itemView.findViewById(R.id.consult_notif_time);
        }

    }
}
