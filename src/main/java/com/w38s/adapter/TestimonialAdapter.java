/*
 * Shows Courier entries as rows that mark whether each entry is by a user, using a tinted side
 * block, an icon and a name, plus three text fields from the entry. Entries arrive only through
 * add, which appends and announces one inserted row. The class offers no removal or clear, so its
 * list only grows.
 */
package com.w38s.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.hpulsa.android.R;
import com.w38s.model.Courier;

import java.util.ArrayList;

public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.TestimonialViewHolder>  {

    private final ArrayList<Courier> testimonials = new ArrayList<>();

    @NonNull
    @Override
    public TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same testimonial_list layout; there is one view type.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.testimonial_list, parent, false);
        return new TestimonialViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return testimonials.size();
    }

    /**
     * The inserted index is the new last position, so the first add on an empty list reports
     * position 0.
     */
    public void add(Courier testimonial) {
        testimonials.add(testimonial);
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull TestimonialViewHolder holder, int position) {
        Courier testimonial = testimonials.get(position);
        // An entry not by a user shows the guest label with a black tint and a help icon. The user
        // branch puts back the layout's untinted background and group icon for a recycled holder.
        if (!testimonial.isUser()) {
            holder.left.setBackgroundTintList(ColorStateList.valueOf(holder.left.getContext().getResources().getColor(R.color.black)));
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable.ic_help_outline_black_24dp));
            holder.user.setText(holder.user.getContext().getString(R.string.guest));
        } else {
            holder.left.setBackgroundTintList(null);
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable.ic_group_black_24dp));
            holder.user.setText(testimonial.getUserName());
        }
        // These three fields are set in both branches, so a recycled holder never keeps text from
        // an earlier entry.
        holder.phoneNumber.setText(testimonial.getName());
        holder.message.setText(testimonial.getMessage());
        holder.date.setText(testimonial.getId());
    }

    /**
     * Holds the six views of a testimonial_list row. They are found by id once, when the holder is
     * created, so binds need no lookups.
     */
    static class TestimonialViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout left;
        ImageView icon;
        TextView user;
        TextView message;
        TextView phoneNumber;
        TextView date;

        TestimonialViewHolder(View itemView) {
            super(itemView);
            left = itemView.findViewById(R.id.left);
            icon = itemView.findViewById(R.id.icon);
            user = itemView.findViewById(R.id.user);
            message = itemView.findViewById(R.id.message);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            date = itemView.findViewById(R.id.date);
        }
    }

}
