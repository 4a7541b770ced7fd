/*
 * Subclasses supply a layout per view type and a bind step. The base inflates rows, caches each
 * row's child views in its Holder, and passes bind the item for each position. One listener,
 * settable under either name, receives row taps, with the position looked up from the holder when
 * the tap happens.
 */
package com.renletra.tronsmart.ui.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list adapter over the caller's own list (kept by reference, so the caller can refill it and call
 * notifyDataSetChanged). A tap on a row goes to the item click listener with the row's position.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.Holder> {

    /** A Java interface: the screens implement it with View and with View? alike. */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    protected final Context context;
    protected List<T> data;
    /**
     * Shared by both setters, so the last one called wins.
     */
    private OnItemClickListener itemClickListener;

    public BaseRecyclerAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /** Shows another list. */
    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * A null list or a position outside the list throws.
     */
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so setData(null) shows no rows.
        return data == null ? 0 : data.size();
    }

    @LayoutRes
    protected abstract int layoutId(int viewType);

    protected abstract void bind(Holder holder, T item, int position);

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so the row gets the parent's layout params
        // while RecyclerView adds the row itself.
        final Holder holder = new Holder(LayoutInflater.from(context).inflate(layoutId(viewType), parent, false));
        // Set once per holder; the position is read when the row is tapped, so recycled or moved
        // rows report where they are now.
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // NO_POSITION appears while a row is being removed or before layout; such taps are
            // dropped, as are all taps when no listener is set.
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        bind(holder, getItem(position), position);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        /**
         * Per-holder cache keyed by view id, so each id is searched for only once per row view.
         */
        private final SparseArray<View> views = new SparseArray<>();

        public Holder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V view(@IdRes int id) {
            View view = views.get(id);
            // A missing id stores null, which reads back as absent, so the search for it repeats
            // each time.
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            // Unchecked: asking for the wrong view type fails with a ClassCastException where the
            // caller uses the result.
            return (V) view;
        }
    }
}
