/*
 * Feeds a horizontal RecyclerView of one home section's products. The item count is the number of
 * products held, capped at maxVisible, plus one final "more" tile when totalCount exceeds
 * maxVisible. All taps, on a tile, its buy button or the more tile, go to the one
 * ProductListListener with the adapter position. The width, maxVisible and totalCount setters do
 * not refresh the list, so they take effect at the next bind, such as the one addItem triggers.
 * The image setting starts from AppSettings, and changing it rebinds every row.
 */
package com.w38s.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.hpulsa.android.R;
import com.squareup.picasso.Picasso;
import com.w38s.model.AppSettings;
import com.w38s.model.Payment;

import java.util.ArrayList;

/**
 * The horizontal product strip of a home section: up to maxVisible products, then one "more"
 * tile when the section holds more than that (totalCount). Each tile takes two fifths of the
 * container width once that is known. Payment is the product holder, filled as in VoucherLoadTask.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {

    private final ArrayList<Payment> products = new ArrayList<>();
    /**
     * 0 means the width is not yet known, and tiles keep the width their layout gives them.
     */
    private int containerWidth;
    /**
     * Defaults to 0, so until it is set getItemCount returns 0 and nothing is shown.
     */
    private int maxVisible;
    /**
     * The section's full product count, which may exceed the number of products held here.
     */
    private int totalCount;
    private boolean showImages;
    private ProductListListener listener;

    public ProductListAdapter(Context context) {
        showImages = AppSettings.getInstance(context).isShowImages();
    }

    public void addItem(Payment product) {
        products.add(product);
        // The "more" tile moves with each new product, so every position is refreshed.
        notifyDataSetChanged();
    }

    public Payment getItem(int position) {
        return products.get(position);
    }

    public void setContainerWidth(int containerWidth) {
        this.containerWidth = containerWidth;
    }

    public void setMaxVisible(int maxVisible) {
        this.maxVisible = maxVisible;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ProductListListener listener) {
        this.listener = listener;
    }

    /**
     * Example: 7 products with maxVisible 5 gives 5.
     */
    private int visibleCount() {
        return Math.min(products.size(), maxVisible);
    }

    @Override
    public int getItemCount() {
        // Example: 5 products, maxVisible 5, totalCount 12 gives 6 items with the more tile at
        // position 5; with totalCount 5 it gives 5. With no products it gives 0, so a more tile
        // never appears alone.
        int count = visibleCount();
        if (count > 0 && totalCount > maxVisible) return count + 1;
        return count;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_horizontal, parent, false);
        return new ProductViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, final int position) {
        if (containerWidth > 0) {
            // Multiplying before dividing keeps the integer math exact: a 1000 px container gives
            // 400 px tiles, so two and a half tiles fit, while 2 / 5 alone would be 0.
            holder.itemView.getLayoutParams().width = containerWidth * 2 / 5;
        }
        // Products fill positions 0 to visibleCount - 1, so only the extra tile lands here. There
        // is a single view type, so the same holder may serve either kind and both visibilities
        // must be set on each path.
        if (position == visibleCount()) {
            // Kept invisible, so the tile is as tall as a product tile.
            holder.content.setVisibility(View.INVISIBLE);
            holder.viewMore.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener gets the more tile's own position, which equals visibleCount
                    // and is not a product index.
                    if (listener != null) listener.onViewMoreClick(position);
                }
            });
            return;
        }
        // Undoes the more tile's visibilities, since this holder may have shown one before.
        holder.viewMore.setVisibility(View.GONE);
        holder.content.setVisibility(View.VISIBLE);
        Payment product = products.get(position);
        if (showImages) {
            holder.image.setVisibility(View.VISIBLE);
            String url = product.getImage();
            // Picasso throws on an empty path string but treats null as no image and shows the
            // placeholder, so "" is turned into null.
            Picasso.get().load(url.isEmpty() ? null : url)
                    .placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken)
                    .into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.voucher.setText(product.getName());
        holder.provider.setText(product.getProviderName());
        holder.price.setText(product.getPriceStr());
        // Same button label rule as VoucherListAdapter.
        int label;
        String name = product.getName().toLowerCase();
        // Product id prefixes are checked before name prefixes and case-sensitively; only the name
        // is lower-cased. Example: id "sewa1" gives rent even if the name starts with "Bayar", and
        // the name "Cek Tagihan" gives cek.
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) label = R.string.rent;
        else if (product.getProductId().startsWith("donasi")) label = R.string.donation;
        else if (name.startsWith("cek")) label = R.string.cek;
        else if (name.startsWith("bayar")) label = R.string.bayar;
        else label = R.string.buy;
        holder.buyButton.setText(label);
        // The captured position indexes products, so the listener can pass it to getItem.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onItemClick(position);
            }
        });
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onBuyClick(position);
            }
        });
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        View content;
        View viewMore;
        ImageView image;
        TextView voucher;
        TextView provider;
        TextView price;
        MaterialButton buyButton;

        ProductViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            viewMore = itemView.findViewById(R.id.viewMore);
            image = itemView.findViewById(R.id.image);
            voucher = itemView.findViewById(R.id.voucher);
            provider = itemView.findViewById(R.id.provider);
            price = itemView.findViewById(R.id.price);
            buyButton = itemView.findViewById(R.id.buttonBuy);
        }
    }

    /**
     * Positions are adapter positions; for item and buy clicks they are also valid indexes for
     * getItem.
     */
    public interface ProductListListener {
        void onItemClick(int position);

        void onBuyClick(int position);

        void onViewMoreClick(int position);
    }
}
