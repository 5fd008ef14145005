/*
 * Shows Payment entries as product cards that can be drawn either as a grid card or as a list row,
 * with a buy button, price, provider and an optional shipping icon. The constructor reads the
 * show-images flag and the layout name from AppSettings, and setShowImages can change both later;
 * with images off the layout is always "list". The list changes only through add, insert, remove
 * and clear, and each sends a matching change notice. onBindViewHolder fills both sub-layouts
 * every time and only toggles which is visible, and it routes card and buy taps to one
 * ProductListClickListener with the bound position.
 */
package com.w38s.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.hpulsa.android.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.model.AppSettings;
import com.w38s.model.Payment;

import java.util.ArrayList;

/**
 * The list can be shown either as a grid or as a list. showImages controls whether images are shown,
 * and layoutMode selects which of the two sub-layouts is visible.
 */
public class VoucherListAdapter extends RecyclerView.Adapter<VoucherListAdapter.ProductListViewHolder> {

    /**
     * Backing list. Positions given to the listener index into it, and getItem reads them back.
     */
    private final ArrayList<Payment> products = new ArrayList<>();
    private final AppSettings session;
    private boolean showImages;
    /**
     * Either "list" or whatever getProductLayout returns. Only the exact string "grid" selects the
     * grid sub-layout; any other value shows the list.
     */
    private String layoutMode;
    /**
     * Shared by every grid row once computed, so all grid images get the same height, equal to the
     * width of the first measured image layout.
     */
    private LinearLayout.LayoutParams gridLayoutParams;
    private ProductListClickListener listener;

    public VoucherListAdapter(Context context) {
        session = AppSettings.getInstance(context);
        showImages = session.isShowImages();
        // With images off the layout is forced to "list", even if the saved layout is grid.
        layoutMode = showImages ? session.getProductLayout() : "list";
    }

    public void add(Payment product) {
        products.add(product);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Notifies only when there was something to remove; an empty adapter sends no notice.
     */
    public void clear() {
        if (getItemCount() != 0) {
            products.clear();
            notifyDataSetChanged();
        }
    }

    public Payment getItem(int position) {
        return products.get(position);
    }

    public ProductListClickListener getListener() {
        return listener;
    }

    @Override
    public void onBindViewHolder(final ProductListViewHolder holder, final int position) {
        Payment product = products.get(position);

        if (layoutMode.equals("grid")) {
            // The image layout's width is unknown until the card is laid out, so the first grid
            // bind posts a task that runs after layout and sets the height to that width, making
            // the image area square. Until that task has run, each grid bind posts its own task,
            // and all of them overwrite the same field.
            if (gridLayoutParams == null) {
                holder.card.post(new Runnable() {
                    @Override
                    public void run() {
                        gridLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holder.imageLayout.getWidth());
                        holder.imageLayout.setLayoutParams(gridLayoutParams);
                    }
                });
            }
            else {
                holder.imageLayout.setLayoutParams(gridLayoutParams);
            }
            holder.gridLayout.setVisibility(View.VISIBLE);
            holder.listLayout.setVisibility(View.GONE);
        }
        else {
            holder.listLayout.setVisibility(View.VISIBLE);
            holder.gridLayout.setVisibility(View.GONE);
        }

        int resource;
        // The button label is chosen by the first matching rule. A product id starting with
        // "rental" or "sewa" gives rent, then "donasi" gives donation, then a name starting with
        // "cek" or "bayar" (case-insensitive) gives those labels, and anything else gives buy.
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) resource = R.string.rent;
        else {
            if (product.getProductId().startsWith("donasi")) resource = R.string.donation;
            else {
                if (product.getName().toLowerCase().startsWith("cek")) resource = R.string.cek;
                else {
                    if (product.getName().toLowerCase().startsWith("bayar")) resource = R.string.bayar;
                    else resource = R.string.buy;
                }
            }
        }
        // The grid and list buttons get the same label, since both are filled whichever layout is
        // visible.
        holder.buyButton.setText(resource);
        holder.listBuyButton.setText(resource);

        if (showImages) {
            final Context context = holder.image.getContext();
            // Both image views are reset to image_default before loading, so a recycled row does
            // not show the previous product's image while the new one loads.
            holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_default));
            holder.listImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_default));
            holder.image.setVisibility(View.VISIBLE);
            holder.listImage.setVisibility(View.VISIBLE);
            String url = product.getImage();
            // A Target is used so that one load fills both image views. Picasso holds Targets
            // weakly, so the row's image view keeps it as its tag; a recycled row's earlier load
            // is cancelled first, so it cannot fill the row with another product's image.
            if (holder.image.getTag() != null) Picasso.get().cancelRequest((Target) holder.image.getTag());
            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {}

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_broken));
                    holder.listImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_broken));
                }

                @Override
                public void onBitmapLoaded(Bitmap source, Picasso.LoadedFrom from) {
                    holder.image.setImageBitmap(source);
                    holder.listImage.setImageBitmap(source);
                }
            };
            holder.image.setTag(target);
            Picasso.get().load(url).into(target);
            // When images are shown, the image button takes the place of the list buy button; with
            // images off it is the other way round.
            holder.buyImageButton.setVisibility(View.VISIBLE);
            holder.listBuyButton.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.listImage.setVisibility(View.GONE);
            holder.buyImageButton.setVisibility(View.GONE);
            holder.listBuyButton.setVisibility(View.VISIBLE);
        }

        holder.provider.setText(product.getProviderName());
        // The product name is looked up in the session using the product id as the key.
        holder.productName.setText(session.getProduct(product.getProductId()).getName());
        holder.voucher.setText(product.getName());
        holder.price.setText(product.getPriceStr()); // Price of the product
        holder.listProvider.setText(product.getProviderName());
        holder.listVoucher.setText(product.getName());
        holder.listPrice.setText(product.getPriceStr()); // Price of the product
        // Both shipping icons are shown only when getShipping is non-zero.
        if (product.getShipping() != 0) {
            holder.shipping.setVisibility(View.VISIBLE);
            holder.listShipping.setVisibility(View.VISIBLE);
        } else {
            holder.shipping.setVisibility(View.GONE);
            holder.listShipping.setVisibility(View.GONE);
        }

        // Click handlers are attached only if a listener was set before this bind, so a listener
        // set later reaches a row only after that row is rebound, for example by setShowImages.
        // Handlers capture the position at bind time, which is why remove and insert rebind the
        // rows after them.
        if (listener != null) {
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBuyClick(position);
                }
            });
            holder.buyImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBuyClick(position);
                }
            });
            holder.listBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBuyClick(position);
                }
            });
        }
    }

    @NonNull
    @Override
    public ProductListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row inflates the same product_list layout, which holds both the grid and the list
        // sub-layouts; binding decides which one is shown.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list, parent, false);
        return new ProductListViewHolder(v);
    }

    /**
     * Click handlers hold the position they were bound with, so after a removal each later row
     * would report its old index; notifyItemRangeChanged rebinds from the given position onward.
     * For example, removing index 2 of 5 rebinds the rows now at 2 and 3.
     */
    public void remove(int position) {
        products.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, products.size());
    }

    public void insert(int position, Payment product) {
        products.add(position, product);
        notifyItemInserted(position);
        // As in remove, the rows after it are rebound so that their click handlers take their new positions.
        notifyItemRangeChanged(position, products.size());
    }

    public void setOnItemClickListener(ProductListClickListener listener) {
        this.listener = listener;
    }

    /**
     * The layout is read again from AppSettings on each call, so a layout saved since construction
     * takes effect here. The full rebind then redraws every row.
     */
    public void setShowImages(boolean showImages) {
        layoutMode = showImages ? session.getProductLayout() : "list";
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Holds both the grid views and their list counterparts, so one bind can fill both sets and
     * only visibility changes with layoutMode.
     */
    static class ProductListViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        LinearLayout gridLayout;
        RelativeLayout listLayout;
        RelativeLayout imageLayout;
        ImageView image;
        ImageView listImage;
        ImageView shipping;
        ImageView listShipping;
        TextView voucher;
        TextView provider;
        TextView productName;
        TextView price;
        TextView listVoucher;
        TextView listProvider;
        TextView listPrice;
        MaterialButton buyButton;
        ImageButton buyImageButton;
        MaterialButton listBuyButton;

        ProductListViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.materialCardView);
            gridLayout = itemView.findViewById(R.id.grid);
            listLayout = itemView.findViewById(R.id.list);
            imageLayout = itemView.findViewById(R.id.imageLayout);
            image = itemView.findViewById(R.id.image);
            listImage = itemView.findViewById(R.id.image2);
            shipping = itemView.findViewById(R.id.shipping);
            listShipping = itemView.findViewById(R.id.shipping2);
            voucher = itemView.findViewById(R.id.voucher);
            provider = itemView.findViewById(R.id.provider);
            productName = itemView.findViewById(R.id.product);
            price = itemView.findViewById(R.id.price);
            listVoucher = itemView.findViewById(R.id.voucher2);
            listProvider = itemView.findViewById(R.id.provider2);
            listPrice = itemView.findViewById(R.id.price2);
            buyButton = itemView.findViewById(R.id.buttonBuy);
            buyImageButton = itemView.findViewById(R.id.buttonBuy2);
            listBuyButton = itemView.findViewById(R.id.buttonBuy3);
        }
    }

    /**
     * onBuyClick comes from any of the three buy buttons, and onItemClick comes from the card
     * itself.
     */
    public interface ProductListClickListener {
        void onItemClick(int position);

        void onBuyClick(int position);
    }
}
