// Stand-in for the SweetAlertDialog library, which no registry here serves: a plain dialog with a
// title and a progress bar, with only what the app calls.
package com.cazaea.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

public class SweetAlertDialog extends Dialog {
    public static final int PROGRESS_TYPE = 5;
    private final ProgressBar progressBar;
    private final ProgressHelper progressHelper = new ProgressHelper();

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        progressBar = new ProgressBar(context);
        setContentView(progressBar);
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public SweetAlertDialog setTitleText(String text) {
        setTitle(text);
        return this;
    }

    public class ProgressHelper {
        public void setBarColor(int color) {
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
