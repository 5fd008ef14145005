/*
 * Shows a list of ProductDetail entries as rows with an image and a bold name, optionally cut
 * after a limit with a final "more" row. The constructor fixes the limit, getItemCount turns it
 * into a row count, and onBindViewHolder decides per position whether to draw a product or the
 * "more" row. Clicks go to one HomeClickListener through onItemClick or onMoreClick with the bound
 * position, so setOnItemClickListener must be called before any row is tapped.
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
import com.w38s.model.ProductDetail;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class HomeProductAdapter  extends RecyclerView.Adapter<HomeProductAdapter.HomeViewHolder> {

    private final ArrayList<ProductDetail> products;
    private final int limit;
    private final boolean circularImages;
    private HomeClickListener listener;
    private Typeface typeface;

    /**
     * The limit is kept only when it is smaller than the list size and is otherwise stored as 0,
     * which means no cut. The list is read here, so it must not be null.
     */
    public HomeProductAdapter(ArrayList<ProductDetail> products, int limit, boolean circularImages){
        this.products = products;
        if (limit < products.size())
            this.limit = limit;
        else
            this.limit = 0;
        this.circularImages = circularImages;
    }

    @NonNull
    @Override
    public HomeProductAdapter.HomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_item_product, parent, false);
        return new HomeProductAdapter.HomeViewHolder(v);
    }

    public void setOnItemClickListener(HomeProductAdapter.HomeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (products == null) return 0;
        // With a limit of 5 and 8 products this returns 6: positions 0 to 4 are products and
        // position 5 is the "more" row.
        if (limit == 0) return products.size();
        return limit + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull HomeViewHolder holder, int position) {
        // The font is loaded once from the asset named by R.string.font and then reused for every
        // later bind of this adapter.
        if (typeface == null)
            typeface = Typeface.createFromAsset(holder.nameText.getContext().getAssets(), holder.nameText.getContext().getString(R.string.font));
        holder.nameText.setTypeface(typeface, Typeface.BOLD);
        if (limit != 0 && position == limit){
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
            // Picasso shows image_default while loading and image_broken if the load fails.
            // Nothing is fetched until into is called in the branch below.
            RequestCreator creator = Picasso.get().load(products.get(position).getImage());
            creator.placeholder(R.drawable.image_default);
            creator.error(R.drawable.image_broken);
            // Each branch sets the visibility of both image views, because a recycled holder may
            // still show the one the other branch chose.
            if (circularImages) {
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
            holder.nameText.setText(products.get(position).getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
        }
    }

    public interface HomeClickListener{
        void onItemClick(int position);

        void onMoreClick(int position);
    }

    /**
     * Holds the views of one home_list_item_product row. imageCircle and imageSquare are
     * alternatives, and each bind leaves exactly one of them visible.
     */
    static class HomeViewHolder extends RecyclerView.ViewHolder{
        CircleImageView imageCircle;
        ImageView imageSquare;
        TextView nameText;

        HomeViewHolder(View itemView){
            super(itemView);
            imageCircle = itemView.findViewById(R.id.imageView);
            imageSquare = itemView.findViewById(R.id.imageView2);
            nameText = itemView.findViewById(R.id.product);
        }
    }

}
