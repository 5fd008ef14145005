/*
 * Shows label and value string pairs from the list passed to the constructor, one row per array,
 * storing the list as given. Each array needs at least two elements: index 0 is the label, index 1
 * the value, and any further elements are ignored. The adapter never notifies on its own, so
 * changes to the list appear only once the caller notifies or the list is bound again.
 */
package com.w38s.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hpulsa.android.R;

import java.util.ArrayList;

/**
 * Rows of {label, value} pairs, one row each.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.RowViewHolder> {

    private final ArrayList<String[]> rows;

    public RecyclerAdapter(ArrayList<String[]> rows) {
        this.rows = rows;
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list, parent, false);
        return new RowViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        // An array shorter than two elements throws ArrayIndexOutOfBoundsException during the
        // bind.
        holder.label.setText(rows.get(position)[0]);
        holder.value.setText(rows.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        TextView value;

        RowViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
            value = itemView.findViewById(R.id.value);
        }
    }
}
