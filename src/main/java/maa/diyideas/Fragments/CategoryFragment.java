/*
 * Shows one category of posts in a two-column grid, fetched as JSON from the URL passed in the
 * fragment arguments. When the view is created it checks connectivity. Offline shows an error
 * panel with a retry button; online starts a Volley GET whose response is parsed into posts and
 * handed back through a DataStatus callback. The first successful result is shuffled and becomes
 * the adapter's backing list, and later results refill that list. Tapping an item opens DisplayDIY
 * with the post's image URL and name.
 */
package maa.diyideas.Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import maa.diyideas.Activities.DisplayDIY;
import maa.diyideas.Adapters.DataStatus;
import maa.diyideas.Adapters.MyAdapter;
import maa.diyideas.Models.Post;
import maa.diyideas.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {


    LinearLayout error;
    ProgressBar pb;
    TextView tryagain;
    /**
     * Source URL from the json_url argument; it stays null when the fragment has no arguments.
     */
    String url;
    String name;
    View root;

    private RecyclerView recyclerView;
    private MyAdapter adapter;
    private List<Post> posts;
    private RequestQueue queue;
    RecyclerView.LayoutManager layoutManager;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        root = inflater.inflate(R.layout.fragment_category, container, false);


        if (getArguments()!=null){
            url = getArguments().getString("json_url");
        }
        posts = new ArrayList<>();
        recyclerView = root.findViewById(R.id.recylerview);
        // Two items per row.
        layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView its own size does not depend on the adapter contents, so item changes
        // need no relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        pb = root.findViewById(R.id.prorgessbar);
        error = root.findViewById(R.id.error);
        tryagain = root.findViewById(R.id.tryagain);
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        // Must come after every view lookup above, because both outcomes touch pb, error and
        // tryagain.
        checkInternet();

        return root;
    }


    /**
     * Returns whether a fetch was started; its only caller, onCreateView, ignores the result.
     */
    private boolean checkInternet() {

        if (!isNetworkConnected()) {
            showDialog();
            return false;
        } else {
            // The fetch is asynchronous and Volley delivers its result on the main thread, so the
            // spinner shown next is visible before onSuccess can hide it.
            refreshContent();
            pb.setVisibility(View.VISIBLE);
            return true;
        }
    }


    /**
     * Each call installs a fresh retry listener in place of the previous one, so repeated failures
     * never stack handlers.
     */
    private void showDialog() {
        error.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
        // Retry checks connectivity again; if still offline it re-enters showDialog, which keeps
        // the panel shown.
        tryagain.setOnClickListener(view -> {
            if (!isNetworkConnected()) {
                showDialog();
            } else {
                error.setVisibility(View.GONE);
                refreshContent();
                pb.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reached after a Volley error or an unparsable response, and shows the same panel and retry
     * behavior as showDialog.
     */
    private void slowinternetconnection() {

        error.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
        tryagain.setOnClickListener(view -> {
            if (!isNetworkConnected()) {
                showDialog();
            } else {
                error.setVisibility(View.GONE);
                refreshContent();
                pb.setVisibility(View.VISIBLE);
            }
        });
    }

    // check network connection
    public boolean isNetworkConnected() {
        // getActivity() is dereferenced, so this works only while the fragment is attached to an
        // activity.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network, or one not yet connected, counts as offline.
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    private void refreshContent() {
        // Volley calls back on the main thread, so both callback methods can touch views directly.
        fetchRemoteData(new DataStatus() {
            @Override
            public void onSuccess(List<Post> data) {
                pb.setVisibility(View.GONE);
                if (adapter == null) {
                    // Only the first result is shuffled, in place; results that reach the else
                    // branch keep server order.
                    Collections.shuffle(data);
                    // Item taps open DisplayDIY with the image URL and name as extras, and false
                    // selects the still-picture layout.
                    adapter = new MyAdapter(data, getActivity(), (v, post) -> {
                        Intent intent = new Intent(getActivity(), DisplayDIY.class);
                        intent.putExtra("img", post.getImgUrl());
                        intent.putExtra("name", post.getName());
                        startActivity(intent);
                    },false);
                    recyclerView.setAdapter(adapter);

                } else {
                    // The adapter holds the first data list itself, so later results refill it in
                    // place instead of replacing it. A view made again gets the kept adapter.
                    adapter.getItems().clear();
                    adapter.getItems().addAll(data);
                    adapter.notifyDataSetChanged();
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onError(Exception error) {
                // Network and HTTP errors from Volley arrive here, and the exception itself is not
                // shown.
                slowinternetconnection();
            }
        });
    }

    private void fetchRemoteData(final DataStatus callback)
    {
        // GET of url whose text body is parsed in onResponse.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A fresh list for each response, separate from the posts field.
                List<Post> posts = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Expects a top-level object holding a bgs array; a missing array or a
                    // non-object element throws JSONException.
                    JSONArray jsonArray = jsonObject.getJSONArray("bgs");
                    for (int i=0; i<jsonArray.length();i++)
                    {
                        JSONObject cat = jsonArray.getJSONObject(i);
                        // optString returns an empty string for a missing key: an entry with img a
                        // and name b gives Post(a, b), while an entry with only img a gives
                        // Post(a, empty name).
                        Post post = new Post(cat.optString("img"),cat.optString("name"));
                        posts.add(post);
                    }
                    // An empty bgs array still reaches onSuccess, with an empty list, which
                    // empties the grid.
                    callback.onSuccess(posts);
                } catch (JSONException e) {
                    // Parse failures go straight to the error panel instead of through
                    // callback.onError.
                    slowinternetconnection();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        // getContext() must be non-null here, so fetches run only while the fragment is attached.
        // One queue serves every fetch of this fragment; it stops when the fragment is destroyed.
        if (queue == null) {
            queue = Volley.newRequestQueue(getContext());
        }
        queue.add(stringRequest);
    }

    @Override
    public void onDestroy() {
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }


}
