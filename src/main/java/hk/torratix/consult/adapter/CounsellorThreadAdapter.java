/*
 * RecyclerView adapter for the user's message threads, each held as a Reading item. A row shows an
 * avatar, the item's unit as the subject and its timestamp. Tapping a row opens
 * MessageThreadActivity with the item's name as the "mId" extra. The avatar URL comes from the
 * "uImg" key of "MyConsultPrefs" on every bind and is loaded through the shared Volley ImageLoader
 * from ParseInit, so every row shows the same avatar.
 */
package hk.torratix.consult.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.consult.chat.CircularImageView;
import hk.torratix.consult.message.MessageThreadActivity;
import hk.torratix.model.Reading;

import java.util.List;

public class CounsellorThreadAdapter extends RecyclerView.Adapter<CounsellorThreadAdapter.ThreadViewHolder> {

    private SharedPreferences prefs;
    private LayoutInflater inflater;
    private Context context;
    private List<Reading> threads;

    private ImageLoader imageLoader;

    private ImageLoader getImageLoader() {
        return imageLoader;
    }

    public CounsellorThreadAdapter(Context context, List<Reading> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.threads = data;
        prefs = context.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        // The shared loader is fetched once here and reused by every bind.
        imageLoader = ParseInit.getInstance().getImageLoader();
    }

    @Override
    public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.my_messages_row, parent, false);
        return new ThreadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ThreadViewHolder viewHolder, int position) {
        final Reading thread = threads.get(position);
        String imgUrl = prefs.getString("uImg", null);
        // A missing or empty URL shows the bundled profile drawable instead of loading from the
        // network.
        if (imgUrl == null || imgUrl.isEmpty()) {
            viewHolder.avatarView.setDefaultImageResId(R.drawable.profile);
        } else {
            viewHolder.avatarView.setImageUrl(imgUrl, getImageLoader());
        }
        viewHolder.subjectView.setText(thread.getUnit());
        viewHolder.timeView.setText(thread.getTimestamp());
        // The listener is replaced on each bind, so a recycled row opens the thread it currently
        // shows, captured through the final local.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MessageThreadActivity.class);
                intent.putExtra("mId", thread.getName());
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return threads.size();
    }

    public class ThreadViewHolder extends RecyclerView.ViewHolder {

        CardView container;
        CircularImageView avatarView;
        TextView subjectView;
        TextView timeView;

        public ThreadViewHolder(View itemView) {
            super(itemView);
            container = (CardView) itemView.findViewById(R.id.notif_row_container);
            avatarView = (CircularImageView) itemView.findViewById(R.id.counsellor_ic);
            subjectView = (TextView) itemView.findViewById(R.id.msg_subject);
            timeView = (TextView) itemView.findViewById(R.id.msg_time);

        }

    }
}
