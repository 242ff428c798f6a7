/*
 * Callback that reports which post's item view was clicked in the list.
 */
package maa.diyideas.Adapters;

import android.view.View;

import maa.diyideas.Models.Post;

public interface RecyclerViewClickListener {
    void onClick(View v, Post post);
}
