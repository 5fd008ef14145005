/*
 * Backs a RecyclerView of transactions that are appended one at a time as pages arrive. Each row
 * shows an optional image, the voucher and provider names, the customer id, the date, the price,
 * the status label and a coloured strip chosen from the status flags. A tap opens
 * TransactionDetailsActivity with the transaction's id under "id". Whether images show is fixed
 * when the adapter is built.
 */
package com.w38s.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.hpulsa.android.R;
import com.squareup.picasso.Picasso;
import com.w38s.TransactionDetailsActivity;
import com.w38s.model.TransactionItem;

import java.util.ArrayList;

/**
 * Transaction rows, appended page by page; a row opens its transaction. TransactionListFragment
 * fills each TransactionItem; its label is the upper-cased status.
 */
public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {

    private final ArrayList<TransactionItem> transactions = new ArrayList<>();
    /**
     * Final and set only by the constructor, so changing it needs a new adapter.
     */
    private final boolean showImages;

    public TransactionListAdapter(boolean showImages) {
        this.showImages = showImages;
    }

    public void addItem(TransactionItem transaction) {
        transactions.add(transaction);
        // Only the new last row is bound; rows already shown stay as they are.
        notifyItemInserted(transactions.size() - 1);
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_list, parent, false);
        return new TransactionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        final TransactionItem transaction = transactions.get(position);
        final Context context = holder.itemView.getContext();
        // Visibility is set on both branches because holders are recycled across rows.
        if (showImages) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.get().load(transaction.getImage())
                    .placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken)
                    .into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.voucher.setText(transaction.getVoucherName());
        holder.provider.setText(transaction.getProviderName());
        holder.customerId.setText(transaction.getCustomerId());
        holder.date.setText(transaction.getDate());
        holder.price.setText(transaction.getPriceStr());
        holder.status.setText(transaction.getLabel());
        // The first true flag wins, so an item that reports success and another state gets the
        // success colour. Expired and cancelled share the danger colour, and a status with none of
        // these flags set gets textInWhite.
        int color;
        if (transaction.isSuccess()) color = R.color.success;
        else if (transaction.isInProcess()) color = R.color.info;
        else if (transaction.isWaitingPayment()) color = R.color.warning;
        else if (transaction.isExpired() || transaction.isCancel()) color = R.color.danger;
        else color = R.color.textInWhite;
        // The colour is a resource id and must be resolved to a colour value through the context
        // before it is set as a background.
        holder.statusColor.setBackgroundColor(ContextCompat.getColor(context, color));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                // Only the id is passed; the details screen works from that key alone.
                intent.putExtra("id", transaction.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Looks up each child view once per inflated row.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        View statusColor;
        ImageView image;
        TextView voucher;
        TextView provider;
        TextView customerId;
        TextView date;
        TextView price;
        TextView status;

        TransactionViewHolder(View itemView) {
            super(itemView);
            statusColor = itemView.findViewById(R.id.statusColor);
            image = itemView.findViewById(R.id.image);
            voucher = itemView.findViewById(R.id.voucher);
            provider = itemView.findViewById(R.id.provider);
            customerId = itemView.findViewById(R.id.customerId);
            date = itemView.findViewById(R.id.date);
            price = itemView.findViewById(R.id.price);
            status = itemView.findViewById(R.id.status);
        }
    }
}
