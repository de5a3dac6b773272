package com.umeng.fb;

import android.content.Context;

/**
 * Stand-in for the feedback service's FeedbackAgent, which no registry serves.
 * There is no feedback server here, so sync() has nothing to fetch.
 */
public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}
}
