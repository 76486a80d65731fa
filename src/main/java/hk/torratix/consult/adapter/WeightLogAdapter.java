package hk.torratix.consult.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.torratix.R;
import hk.torratix.model.Contact;

import java.util.List;

/**
 * Lists weight log rows built from Contact objects. The name, email and phone fields carry the
 * date, current weight and time shown in each row.
 */
public class WeightLogAdapter extends RecyclerView.Adapter<WeightLogAdapter.WeightRowHolder> {
    private LayoutInflater inflater;
    private List<Contact> entries;

    /**
     * Constructor
     * @param context
     * @param entries
     */
    public WeightLogAdapter(Context context, List<Contact> entries) {
        inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    /**
     *      Creates view holder
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public WeightRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rev_weight_row, parent, false);
        return new WeightRowHolder(view);
    }

    /**
     *      Binds view holders
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set
     * @param position The position of the item within the adapter's data set
     */
    @Override
    public void onBindViewHolder(final WeightRowHolder holder, int position) {
        // Each row only shows three text fields, so a bind just overwrites the text left by the
        // previous item.
        Contact entry = entries.get(position);
        holder.dateText.setText(entry.getName());
        holder.currentText.setText(entry.getEmail());
        holder.timeText.setText(entry.getPhone());
    }

    /**
     *      Returns the number of weight log items
     * @return
     */
    @Override
    public int getItemCount() {
        return entries.size();
    }

    class WeightRowHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView currentText;
        TextView timeText;

        public WeightRowHolder(View itemView) {
            super(itemView);
            dateText = (TextView)itemView.findViewById(R.id.weight_date_val);
            currentText = (TextView)itemView.findViewById(R.id.weight_current_val);
            timeText = (TextView)itemView.findViewById(R.id.weight_time_val);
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
            outRect.bottom = spacing;
        }
    }
}
