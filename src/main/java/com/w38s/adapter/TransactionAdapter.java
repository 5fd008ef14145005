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
import com.w38s.model.Notification;

import java.util.ArrayList;

/**
 * This adapter is append-only, and items are added through add.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private final ArrayList<Notification> transactions = new ArrayList<>();

    @NonNull
    @Override
    public TransactionAdapter.TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_transactions_list, parent, false);
        return new TransactionAdapter.TransactionViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public void add(Notification transaction) {
        transactions.add(transaction);
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        Notification transaction = transactions.get(position);

        // An entry not bought by a user shows the guest label with a black tint and a help icon.
        // The user branch puts back the layout's untinted shape and group icon, as a recycled
        // holder may carry them.
        if (!transaction.isUser()) {
            holder.left.setBackgroundTintList(ColorStateList.valueOf(holder.left.getContext().getResources().getColor(R.color.black)));
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable.ic_help_outline_black_24dp));
            holder.user.setText(holder.user.getContext().getString(R.string.guest));
        } else {
            holder.left.setBackgroundTintList(null);
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable.ic_group_black_24dp));
            holder.user.setText(transaction.getName());
        }
        // The phone number field shows the customer id when it is present, and otherwise falls
        // back to the phone. getCustomerId must not return null.
        if (transaction.getCustomerId().isEmpty()) {
            holder.phoneNumber.setText(transaction.getPhone());
        } else {
            holder.phoneNumber.setText(transaction.getCustomerId());
        }
        holder.date.setText(transaction.getDate());
    }

    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout left;
        ImageView icon;
        TextView user;
        TextView phoneNumber;
        TextView date;

        TransactionViewHolder(View itemView) {
            super(itemView);
            left = itemView.findViewById(R.id.left);
            icon = itemView.findViewById(R.id.icon);
            user = itemView.findViewById(R.id.user);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            date = itemView.findViewById(R.id.date);
        }
    }

}
