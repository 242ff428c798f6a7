/*
 * Shows the saved favorite posts in a two-column grid, read synchronously from TinyDB under the
 * favdiy key when the view is created. The stored list is copied into new posts, reversed and
 * handed to onSuccess, which builds the adapter on first use and refills its list afterward.
 * Tapping an item opens DisplayDIY with the image URL, the name and a cat extra of fav.
 */
package maa.diyideas.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import maa.diyideas.Activities.DisplayDIY;
import maa.diyideas.Adapters.MyAdapter;
import maa.diyideas.Adapters.RecyclerViewClickListener;
import maa.diyideas.Models.Post;
import maa.diyideas.R;
import maa.diyideas.Utils.TinyDB;

public class Favorite extends Fragment {


    private RecyclerView recyclerView;
    private MyAdapter adapter;
    private List<Post> posts;
    RecyclerView.LayoutManager layoutManager;
    String url;
    TextView favtext;
    ArrayList<Post> myfavSaved ;
    List<Post> listItems ;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        posts = new ArrayList<>();
        recyclerView = view.findViewById(R.id.rc);
        layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        favtext = view.findViewById(R.id.favtext);
        // Runs after favtext is found, because loadFavorites may hide it.
        loadFavorites();
        return view;
    }

    /**
     * Named like the DataStatus callback but called directly by loadFavorites; the adapter it
     * builds uses the still-picture layout.
     */
    public void onSuccess(List<Post> posts) {
        if (adapter == null) {
            adapter = new MyAdapter(posts, getActivity(), new RecyclerViewClickListener() {
                @Override
                public void onClick(View v, Post post) {

                    Intent intent = new Intent(getActivity(), DisplayDIY.class);
                    intent.putExtra("img",post.getImgUrl());
                    intent.putExtra("cat","fav");
                    // An empty stored name is replaced before DisplayDIY opens: a post saved with
                    // an empty name is sent as Unknown.png.
                    if (post.getName().isEmpty()) {
                        intent.putExtra("name","Unknown.png");
                    }else {
                        intent.putExtra("name",post.getName());
                    }
                    startActivity(intent);

                }
            },false);
            recyclerView.setAdapter(adapter);

        } else {
            adapter.getItems().clear();
            adapter.getItems().addAll(posts);
            adapter.notifyDataSetChanged();
            // A view made again gets the kept adapter.
            recyclerView.setAdapter(adapter);
        }
    }


    /**
     * Reads local storage synchronously.
     */
    private void loadFavorites()
    {

        TinyDB tinyDB = new TinyDB(getActivity());
        listItems = new ArrayList<>();
        myfavSaved = tinyDB.getListObject("favdiy", Post.class);

        for (int i =0;i<myfavSaved.size();i++)
        {
            // Copies only the image URL and the name of each saved post into a fresh Post.
            Post post = new Post(myfavSaved.get(i).getImgUrl(),myfavSaved.get(i).getName());
            listItems.add(post);
        }

        // favtext is hidden only when at least one favorite exists; with none it keeps its layout
        // visibility and the grid is built empty.
        if (listItems.size()!=0){
            favtext.setVisibility(View.GONE);
        }
            // Reverses the stored order so the entry stored last shows first; stored A, B, C
            // displays as C, B, A.
            Collections.reverse(listItems);
            onSuccess(listItems);

    }

}
