/*
 * Callback contract that hands back either a fetched list of posts or the failure.
 */
package maa.diyideas.Adapters;

import java.util.List;

import maa.diyideas.Models.Post;

public interface DataStatus {
    void onSuccess(List<Post> data);
    void onError(Exception error);
}
