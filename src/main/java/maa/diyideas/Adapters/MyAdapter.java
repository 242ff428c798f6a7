/*
 * Feeds a list of posts to a RecyclerView and inflates either a GIF or a still-picture item
 * layout, based on a flag fixed at construction. Each view holder loads its post's image URL with
 * Glide, as an animated GIF or as a bitmap, chosen by that same flag. It passes each click,
 * together with the bound post, to the listener the fragment supplied. The adapter keeps the
 * caller's list object itself, so callers change the shown data by editing the list from getItems
 * and then notifying.
 */
package maa.diyideas.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import maa.diyideas.Models.Post;
import maa.diyideas.R;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

    private List<Post> posts;
    private Context context;
    private RecyclerViewClickListener mClickListener;
    /**
     * Set only by the constructor, it picks both the item layout in onCreateViewHolder and the
     * Glide decode path in bindModel, so one adapter never mixes the two.
     */
    private Boolean isGIF = false;
    private int  Layout;

    public MyAdapter(List<Post> posts, Context context, RecyclerViewClickListener clickListener,Boolean isGIF) {
        this.posts = posts;
        this.context = context;
        this.mClickListener = clickListener;
        this.isGIF = isGIF;
    }

    /**
     * Returns the live backing list, not a copy; the fragments clear and refill it, then call
     * notifyDataSetChanged.
     */
    public List<Post> getItems() {
        return posts;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every holder of one adapter uses the same layout, so viewType is not consulted.
        if (isGIF)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_item, parent, false);
            return new ViewHolder(v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_item, parent, false);
            return new ViewHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Post post = posts.get(position);

        holder.bindModel(post);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }


    /**
     * An inner (non-static) class, so it reads the adapter's context and isGIF flag directly.
     */
    public  class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView image;
        CardView cardView;
        Post mPost;
        ProgressBar progressBar;

        ViewHolder(View v) {
            super(v);
            cardView = itemView.findViewById(R.id.cardview);
            image = itemView.findViewById(R.id.cat_imageView);
            progressBar = itemView.findViewById(R.id.progress);
            // Tints the spinner with the app's primary color; the item layout must contain a
            // progress view, or progressBar is null and this line throws.
            progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            // The whole item view is the click target, and onClick reports whichever post was
            // bound most recently.
            v.setOnClickListener(this);
        }

        void bindModel (Post post)
        {

            // Kept so the click handler reports the post this recycled holder currently shows.
            mPost = post;

            // Options used by both branches: cache source and decoded data on disk, load at high
            // priority, and apply no transformation such as cropping.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
            requestOptions.priority(Priority.HIGH);
            requestOptions.dontTransform();

            // asGif yields an animated GifDrawable, while asBitmap decodes a single still frame.
            if (isGIF){
                Glide.with(context)
                        .asGif()
                        .load(post.getImgUrl())
                        .apply(requestOptions)
                        .listener(new RequestListener<GifDrawable>() {
                            // Returning false lets Glide go on with its default handling, placing
                            // the result or the error into the target.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(image);

            }else {

                Glide.with(context)
                        .asBitmap()
                        .load(post.getImgUrl())
                        .apply(requestOptions)
                        .listener(new RequestListener<Bitmap>() {
                            // Same pass-through listener as in the GIF branch.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(image);

            }
        }


        @Override
        public void onClick(View view) {
            // mClickListener is not null-checked, so the adapter must be built with a listener.
            mClickListener.onClick(view, mPost);
        }
    }
}
