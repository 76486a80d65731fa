/*
 * Fills one list row per Exercise item with a network image or a fallback picture, a name, and two
 * optional text blocks that are hidden when their value is null. The constructor takes the
 * inflater from the given Context and the image loader from the ParseInit singleton.
 * onCreateViewHolder inflates refer_user_row, the holder looks up its views once, and
 * onBindViewHolder fills them from the item at the given position. Rows are recycled, so each bind
 * sets the image, the name and both blocks' visibility again instead of keeping what a previous
 * item left.
 */
package hk.torratix.consult.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.model.Exercise;

import java.util.List;

public class ReferUserAdapter extends RecyclerView.Adapter<ReferUserAdapter.ReferUserViewHolder> {

    private LayoutInflater inflater;
    private List<Exercise> items;
    private ImageLoader imageLoader;

    public ReferUserAdapter(Context context, List<Exercise> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        // Taken once here and reused for every bind, so all rows share one loader.
        this.imageLoader = ParseInit.getInstance().getImageLoader();
    }

    private ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public ReferUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.refer_user_row, parent, false);
        return new ReferUserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReferUserViewHolder viewHolder, int position) {

        Exercise user = items.get(position);

        String imageUrl = user.getType();

        // A URL is used only if it is non-null, non-empty and not the literal text "null".
        // Otherwise getNotes() picks the fallback, compared ignoring case, so "Female" and
        // "FEMALE" both give the female picture and any other value gives the friend picture.
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
            viewHolder.image.setImageUrl(imageUrl, getImageLoader());
        } else if ("female".equalsIgnoreCase(user.getNotes())) {
            // The default must be set before setImageUrl(null, ...), because a null URL makes
            // NetworkImageView cancel any pending load from the recycled row and show the current
            // default image.
            viewHolder.image.setDefaultImageResId(R.drawable.user_female);
            viewHolder.image.setImageUrl(null, getImageLoader());
        } else if ("male".equalsIgnoreCase(user.getNotes())) {
            viewHolder.image.setDefaultImageResId(R.drawable.user_male);
            viewHolder.image.setImageUrl(null, getImageLoader());
        } else {
            viewHolder.image.setDefaultImageResId(R.drawable.friend);
            viewHolder.image.setImageUrl(null, getImageLoader());
        }
        viewHolder.name.setText(user.getName());

        String userWeight = user.getIntensity();
        // Only null hides the block; an empty string still shows it, with no text.
        if (userWeight != null) {
            viewHolder.weightLayout.setVisibility(View.VISIBLE);
            viewHolder.weight.setText(userWeight);
        } else {
            viewHolder.weightLayout.setVisibility(View.GONE);
        }

        String userGoal = user.getImageUrl();
        if (userGoal != null) {
            viewHolder.bodyBlockLayout.setVisibility(View.VISIBLE);
            viewHolder.goal.setText(userGoal);
        } else {
            viewHolder.bodyBlockLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ReferUserViewHolder extends RecyclerView.ViewHolder {

        NetworkImageView image;
        TextView name, weight, goal;
        LinearLayout weightLayout, bodyBlockLayout;

        public ReferUserViewHolder(View itemView) {
            super(itemView);

            image = (NetworkImageView) itemView.findViewById(R.id.ref_img);
            name = (TextView) itemView.findViewById(R.id.ref_nm);
            weight = (TextView) itemView.findViewById(R.id.ref_wt);

            goal = (TextView) itemView.findViewById(R.id.ref_goal);

            weightLayout = (LinearLayout) itemView.findViewById(R.id.wl_layout);

            bodyBlockLayout = (LinearLayout) itemView.findViewById(R.id.bb_layout);

        }
    }

}
