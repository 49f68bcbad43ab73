/*
 * Ends the lock activity for the PIN pad in one of four ways. unlock starts an optional pending
 * intent and then finishes; performDone and performCancel finish with a result code; performExit
 * starts the home screen and then finishes. Every path casts the view's context to Activity, so
 * the view must be inflated with an Activity context.
 */
package com.smart.mobile.lin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root of the lock activity's layout, through which the PIN pad ends the lock.
 */
public class RootView extends FrameLayout {
	private Intent pendingAction;

	public RootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param pendingAction started on unlock; null for none
	 */
	public final void setPendingAction(Intent pendingAction) {
		this.pendingAction = pendingAction;
	}

	public final void unlock() {
		if (pendingAction != null) {
			getContext().startActivity(pendingAction);
		}
		((Activity) getContext()).finish();
	}

	public final void performDone() {
		finish(Activity.RESULT_OK);
	}

	public final void performCancel() {
		finish(Activity.RESULT_CANCELED);
	}

	public final void performExit() {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		getContext().startActivity(home);
		((Activity) getContext()).finish();
	}

	private void finish(int resultCode) {
		Activity activity = (Activity) getContext();
		activity.setResult(resultCode);
		activity.finish();
	}
}
