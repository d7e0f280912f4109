// Stand-in for the Play Store review flow (a host program on a phone): the request is granted and
// the flow ends at once, as where no store can show it.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
	public Task<ReviewInfo> requestReviewFlow() {
		return Tasks.forResult(new ReviewInfo());
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		return Tasks.forResult(null);
	}
}
