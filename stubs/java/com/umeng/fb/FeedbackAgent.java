// Stand-in for Umeng feedback (com.umeng.fb.FeedbackAgent), an online service that is not
// reachable here: sync fetches no replies and the feedback screen is not opened.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {}

	public void sync() {}

	public void startFeedbackActivity() {}
}
