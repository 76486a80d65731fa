/*
 * Fills a RecyclerView with message thread rows, each showing an avatar, a subject, an
 * HTML-rendered body and a time taken from one Reading. The constructor loads the private
 * preferences store and the image loader once. Each bind reads the user image, counsellor image
 * and user id from those preferences to decide which avatar the row gets. MessageRowHolder looks
 * up its four child views once per inflated row, so binding only sets content.
 */
package hk.torratix.consult.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.model.Reading;
import hk.torratix.consult.chat.CircularImageView;

import java.util.List;

public class MessageThreadAdapter extends RecyclerView.Adapter<MessageThreadAdapter.MessageRowHolder> {
    private LayoutInflater inflater;
    private List<Reading> threads;
    private SharedPreferences prefs;
    private ImageLoader imageLoader;

    public MessageThreadAdapter(Context context, List<Reading> threads) {
        inflater = LayoutInflater.from(context);
        this.threads = threads;
        // The keys "uImg", "cPic" and "uid" that onBindViewHolder reads all come from this
        // preferences file.
        prefs = context.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        this.imageLoader = ParseInit.getInstance().getImageLoader();
    }

    private ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     *      Creates view holder
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public MessageRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.message_thread_row, parent, false);
        return new MessageRowHolder(view);
    }

    /**
     *      Binds view holders
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set
     * @param position The position of the item within the adapter's data set
     */
    @Override
    public void onBindViewHolder(final MessageRowHolder holder, int position) {
        Reading threadItem = threads.get(position);

        String thumb = prefs.getString("uImg", null);
        String counsellorImage = prefs.getString("cPic", null);

        // A row counts as the user's own when the Reading's source equals the stored uid written
        // as a decimal string; for example, uid 42 matches the source "42". With no uid stored,
        // the source is compared against "0".
        if (threadItem.getSource().equals(String.valueOf(prefs.getLong("uid", 0)))) {  // is User
            // A null or empty user image falls back to the default user drawable. Nulling thumb
            // makes the empty string take the same clearing branch below.
            if (thumb == null || thumb.isEmpty()) {
                holder.avatar.setDefaultImageResId(R.drawable.general_usr);
                thumb = null;
            }
        } else { // is counsellor
            if (counsellorImage == null || counsellorImage.isEmpty()) {
                holder.avatar.setDefaultImageResId(R.drawable.counselor);
                thumb = null;
            } else {
                // Counsellor rows show the counsellor picture in place of the user's thumb.
                thumb = counsellorImage;
            }
        }

        // Passing null rather than skipping the call replaces whatever URL a recycled holder was
        // last bound to.
        if (thumb != null && !thumb.isEmpty()) {
            holder.avatar.setImageUrl(thumb, getImageLoader());
        } else {
            holder.avatar.setImageUrl(null, getImageLoader());
        }

        holder.subjectText.setText(threadItem.getUnit());
        // The note is parsed as HTML, so its markup is rendered instead of shown as literal tags.
        holder.bodyText.setText(Html.fromHtml(threadItem.getNote()));
        holder.timeText.setText(threadItem.getTimestamp());
    }

    /**
     *      Returns the number of message thread items
     * @return
     */
    @Override
    public int getItemCount() {
        return threads.size();
    }

    public class MessageRowHolder extends RecyclerView.ViewHolder {
        CircularImageView avatar;
        TextView subjectText;
        TextView bodyText;
        TextView timeText;

        public MessageRowHolder(View itemView) {
            super(itemView);

            avatar = (CircularImageView)itemView.findViewById(R.id.counsellor_ic);
            subjectText = (TextView)itemView.findViewById(R.id.msg_subject);
            bodyText = (TextView)itemView.findViewById(R.id.msg_body);
            timeText = (TextView)itemView.findViewById(R.id.msg_time);
        }
    }
}
