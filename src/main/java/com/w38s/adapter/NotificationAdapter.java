/*
 * Keeps its own list of Store entries and shows each as a row with an icon, a title, a date and a
 * one-line message whose style depends on the read flag. Entries come in only through add, update
 * and clear, and each of these tells the RecyclerView what changed so that rows are rebound. Taps
 * go to an optional NotificationClickListener with the clicked view and the bound position, and
 * getItem lets the caller read the entry at that position.
 */
package com.w38s.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.hpulsa.android.R;
import com.w38s.model.Store;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private final ArrayList<Store> notifications = new ArrayList<>();
    private NotificationClickListener listener;

    /**
     * Empties the list and asks for a full rebind, since all positions become invalid at once.
     */
    public void clear(){
        notifications.clear();
        notifyDataSetChanged();
    }

    public Store getItem(int position){
        return notifications.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, final int position) {
        // The icon is chosen in order of priority: an entry for the admin gets the security icon
        // whatever its read state, otherwise the icon follows the read flag.
        Store notification = notifications.get(position);

        Context ctx = holder.itemView.getContext();
        int textColor;
        if (notification.isForAdmin()){
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_security_black_24dp));
        } else if (!notification.isRead()) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notifications_black_24dp));
        } else {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notifications_none_black_24dp));
        }

        if (!notification.isRead()){
            // Unread entries get a marker character and a space before the title, plus a bold
            // face. The read branch resets both, which a recycled holder needs.
            holder.title.setText(String.format("%s %s", (char) 0x25CF, notification.getTitle()));
            holder.title.setTypeface(Typeface.createFromAsset(holder.title.getContext().getAssets(), holder.title.getContext().getString(R.string.font)), Typeface.BOLD);
            // textColor keeps the resource id rather than the resolved colour, so it can be
            // resolved again for the date below.
            textColor = R.color.black;
            holder.message.setTextColor(ctx.getResources().getColor(R.color.black));
        } else {
            holder.title.setTypeface(Typeface.createFromAsset(holder.title.getContext().getAssets(), holder.title.getContext().getString(R.string.font)), Typeface.NORMAL);
            holder.title.setText(notification.getTitle());
            textColor = R.color.textInWhite;
            holder.message.setTextColor(ctx.getResources().getColor(R.color.textInWhite));
        }
        // The date colour follows the same read or unread choice as the message colour, using the
        // textColor resource selected above.
        holder.date.setTextColor(ctx.getResources().getColor(textColor));
        holder.date.setText(notification.getDate());
        // Line breaks become spaces. CRLF is matched first, so "a\r\nb" turns into "a b" with one
        // space rather than two.
        holder.message.setText(notification.getMessage().replaceAll("\\r\\n|\\r|\\n", " "));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is checked at click time, so rows bound before
                // setOnItemClickListener still report clicks once a listener is set.
                if (listener != null)
                    listener.onItemClick(view, position);
            }
        });
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_list, parent, false);
        return new NotificationViewHolder(v);
    }

    public void setOnItemClickListener(NotificationClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the entry at an existing position and rebinds only that row. The position must lie
     * between 0 and size minus one, or ArrayList.set throws.
     */
    public void update(Store notification, int position) {
        notifications.set(position, notification);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Appends at the end and reports the new last index, so adding to an empty list inserts at 0.
     */
    public void add(Store notification) {
        notifications.add(notification);
        notifyItemInserted(getItemCount() - 1);
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView date;
        TextView message;

        NotificationViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            message = itemView.findViewById(R.id.message);
        }
    }

    public interface NotificationClickListener {
        void onItemClick(View clickedView, int position);
    }
}
