/*
 * Shows Category entries as rows with an icon image and a title, optionally cut after a limit with
 * a final "more" row. subcategoryLayout picks both the row layout and whether the title is normal
 * or bold, and circularImages picks which of the two image views carries the icon. getItemCount
 * and onBindViewHolder share the limit rule set in the constructor. Clicks go to one
 * ProductClickListener as onItemClick or onMoreClick with the bound position, so a listener must
 * be set before rows are tapped.
 */
package com.w38s.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.network.RoundedCornersTransform;
import com.hpulsa.android.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.model.Category;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    private final ArrayList<Category> categories;
    private final int limit;
    private final boolean circularImages;
    private final boolean subcategoryLayout;
    private ProductClickListener listener;
    private Typeface typeface;

    public ProductAdapter(ArrayList<Category> categories, int limit, boolean circularImages, boolean subcategoryLayout) {
        this.categories = categories;
        // The limit is kept only when it actually cuts the list. With 8 categories, a limit of 5
        // shows 5 items plus "more", while a limit of 8 or 10 becomes 0 and shows all 8. Because
        // categories.size() is read here, the list must not be null.
        if (limit < categories.size())
            this.limit = limit;
        else
            this.limit = 0;

        this.circularImages = circularImages;
        this.subcategoryLayout = subcategoryLayout;
    }

    @NonNull
    @Override
    public ProductAdapter.ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts must contain the ids imageView, imageView2 and product, since
        // ProductViewHolder looks up the same three views whichever layout is inflated.
        View v = LayoutInflater.from(parent.getContext()).inflate(subcategoryLayout ? R.layout.subcategory_listview : R.layout.home_list_item_product, parent, false);
        return new ProductAdapter.ProductViewHolder(v);
    }

    public void setOnItemClickListener(ProductAdapter.ProductClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows. With limit 0 every category is a row; otherwise there are
        // limit plus one rows, the last being "more", for example 6 rows for a limit of 5.
        if (categories == null) return 0;
        if (limit == 0) return categories.size();
        return limit + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, final int position) {
        // The font is loaded from assets only on the first bind and kept in the field for all
        // later rows.
        if (typeface == null)
            typeface = Typeface.createFromAsset(holder.nameText.getContext().getAssets(), holder.nameText.getContext().getString(R.string.font));
        // Subcategory rows use the normal style and all other rows use bold, both with the same
        // cached font.
        if (subcategoryLayout) {
            holder.nameText.setTypeface(typeface, Typeface.NORMAL);
        } else {
            holder.nameText.setTypeface(typeface, Typeface.BOLD);
        }
        // The position equal to limit has no entry behind it, so categories.get must not be reached
        // on this path.
        if (limit != 0 && position == limit) {
            // last position, show "more" item
            holder.imageCircle.setVisibility(View.VISIBLE);
            holder.imageSquare.setVisibility(View.GONE);
            holder.imageCircle.setImageDrawable(ContextCompat.getDrawable(holder.imageCircle.getContext(), R.drawable.ic_more_horiz_black_24dp));
            holder.nameText.setText(R.string.other);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMoreClick(position);
                }
            });
        } else {
            // Picasso shows image_default until the icon URL loads and image_broken if it fails.
            // Nothing is fetched until into is called in the branch below.
            RequestCreator creator = Picasso.get().load(categories.get(position).getIconUrl());
            creator.placeholder(R.drawable.image_default);
            creator.error(R.drawable.image_broken);
            if (circularImages) {
                // Both visibilities are set in each branch, so that a recycled holder never shows
                // both image views or the wrong one.
                holder.imageCircle.setVisibility(View.VISIBLE);
                holder.imageSquare.setVisibility(View.GONE);
                creator.into(holder.imageCircle);
            } else {
                holder.imageCircle.setVisibility(View.GONE);
                holder.imageSquare.setVisibility(View.VISIBLE);
                // Only the square view gets the rounded corners transform; the circular view is
                // loaded without a transform.
                creator.transform(new RoundedCornersTransform(15, 0));
                creator.into(holder.imageSquare);
            }
            holder.nameText.setText(categories.get(position).getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }
    }

    public interface ProductClickListener {
        void onItemClick(int position);

        void onMoreClick(int position);
    }

    /**
     * Holds the three views a bind fills. imageCircle and imageSquare are alternatives, and a bind
     * leaves exactly one of them visible.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imageCircle;
        ImageView imageSquare;
        TextView nameText;

        ProductViewHolder(View itemView) {
            super(itemView);
            imageCircle = itemView.findViewById(R.id.imageView);
            imageSquare = itemView.findViewById(R.id.imageView2);
            nameText = itemView.findViewById(R.id.product);
        }
    }
}
