/*
 * Backs a RecyclerView of blog posts that are appended one at a time as pages arrive, plus an
 * optional category list used to turn category slugs into names. Each bind fills the thumbnail,
 * the title, a date and author line, a plain-text excerpt of the HTML content, the category names
 * and the comment count; a tap opens BlogSinglePostActivity with the post's slug under "slug".
 * setCategories rebinds every row, because rows already on screen show slugs until the categories
 * arrive.
 */
package com.w38s.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hpulsa.android.R;
import com.squareup.picasso.Picasso;
import com.w38s.BlogSinglePostActivity;
import com.w38s.model.Order;
import com.w38s.model.Voucher;

import java.util.ArrayList;

/**
 * Blog posts, appended page by page. BlogActivity fills Order with a post and Voucher with a
 * category.
 */
public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.BlogViewHolder> {

    /**
     * Only grows: there is no remove or clear, so a new listing needs a new adapter.
     */
    private final ArrayList<Order> posts = new ArrayList<>();
    private ArrayList<Voucher> categories;

    public void addPost(Order post) {
        posts.add(post);
        // Notifies only the new last index, so rows already bound are not rebound.
        notifyItemInserted(posts.size() - 1);
    }

    /**
     * Null until BlogActivity has loaded them.
     */
    public ArrayList<Voucher> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Voucher> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BlogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_list, parent, false);
        return new BlogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BlogViewHolder holder, int position) {
        final Order post = posts.get(position);
        final Context context = holder.itemView.getContext();
        // getThumbnail must not be null; an empty string hides the view. Both branches set
        // visibility because a recycled holder may still carry the previous post's state.
        if (post.getThumbnail().isEmpty()) {
            holder.thumbnail.setVisibility(View.GONE);
        } else {
            holder.thumbnail.setVisibility(View.VISIBLE);
            Picasso.get().load(post.getThumbnail())
                    .placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken)
                    .into(holder.thumbnail);
        }
        holder.title.setText(post.getTitle());
        holder.info.setText(post.getDate() + " · " + post.getAuthor());
        // The HTML is parsed and then flattened with toString, which drops all markup; trim
        // removes the whitespace that fromHtml leaves around block tags. Android N and later use
        // the two-argument form, older versions the single-argument one.
        holder.content.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(post.getContent(), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(post.getContent())).toString().trim());
        holder.category.setText(categoryNames(post.getCategories()));
        // The resource text holds a "{COUNT}" placeholder; for 3 comments it becomes the same text
        // with "3" in its place.
        holder.comments.setText(context.getString(R.string.blog_comments)
                .replace("{COUNT}", String.valueOf(post.getTotalComments())));
        // A new listener is set on each bind because the recycled holder may now show a different
        // post.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, BlogSinglePostActivity.class)
                        .putExtra("slug", post.getSlug()));
            }
        });
    }

    /**
     * A post names its categories; one given by slug is shown by its name once the categories are
     * loaded, any other as it is.
     */
    private String categoryNames(ArrayList<String> items) {
        // Example: items ["news", "x"] with a loaded category of slug "news" named "News" gives
        // "News, x"; before categories load it gives "news, x"; an empty list gives "". Each item
        // is a linear search over the categories.
        StringBuilder names = new StringBuilder();
        for (String item : items) {
            String name = item;
            if (categories != null) {
                for (Voucher category : categories) {
                    if (item.equals(category.getSlug())) {
                        name = category.getName();
                        break;
                    }
                }
            }
            // The separator goes only between names, never before the first.
            if (names.length() > 0) names.append(", ");
            names.append(name);
        }
        return names.toString();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Looks up each child view once per inflated row, so binds need no findViewById.
     */
    static class BlogViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView info;
        TextView content;
        TextView category;
        TextView comments;

        BlogViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            content = itemView.findViewById(R.id.content);
            category = itemView.findViewById(R.id.category);
            comments = itemView.findViewById(R.id.comments);
        }
    }
}
