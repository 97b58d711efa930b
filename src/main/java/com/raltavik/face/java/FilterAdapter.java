/*
 * Shows every flag group from FlagCatalog as a labelled thumbnail in a RecyclerView and keeps one
 * item highlighted as the selection. A click reports the adapter position to the listener, then
 * moves the highlight from the previous view to the clicked one. onBindViewHolder reapplies the
 * highlight as views are recycled, so it follows the position rather than a particular view.
 */
package com.raltavik.face.java;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavik.face.data.FlagCatalog;
import com.raltavik.face.data.FlagGroup;
import com.raltavik.face.us.R;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private List<FlagGroup> filters;

    private LayoutInflater inflater;

    /**
     * Starts at 0, which matches the first group that the activity selects by default.
     */
    private int selectedPosition = 0;
    private View selectedView;

    private OnFilterSelectedListener listener;

    FilterAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.filters = FlagCatalog.getFlagGroups();
    }

    void setListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    /**
     * Reads from the same catalog list that the rows display, so a position from onClick maps
     * straight to its group.
     */
    FlagGroup getFilter(int position) {
        return filters.get(position);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        FlagGroup filter = filters.get(position);
        holder.label.setText(filter.label);
        holder.thumbnail.setImageResource(filter.id);

        // Highlights the chosen position (0 at first) whichever view is bound to it. This gives
        // onClick a selectedView to clear.
        holder.itemView.setSelected(false);
        if (position == selectedPosition) {
            selectedView = holder.itemView;
            selectedView.setSelected(true);
        }
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.item_list_filter, viewGroup, false);
        return new FilterViewHolder(view);
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(View view, int pos);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView label;
        ImageView thumbnail;

        FilterViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.text_item_filter);
            thumbnail = itemView.findViewById(R.id.img_item_filter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener receives the position before the highlight moves; a null listener still
            // lets the highlight move.
            if (listener != null) {
                listener.onFilterSelected(view, getAdapterPosition());
            }

            // selectedView is the view that was last bound or clicked at the selected position.
            selectedView.setSelected(false);
            selectedPosition = getAdapterPosition();
            selectedView = view;
            selectedView.setSelected(true);
        }
    }
}
