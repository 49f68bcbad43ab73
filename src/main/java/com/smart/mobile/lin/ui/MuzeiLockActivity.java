/*
 * Hosts the lock screen as a two-page ViewPager. The PIN pad view is inflated into the pager and
 * given the layout's RootView, which ends the activity on unlock. A blank view fills the second
 * page. A page-scroll listener feeds the pad's fade alpha, so the pad fades as the user swipes
 * away.
 */
package com.smart.mobile.lin.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.smart.mobile.lin.keypad.lock.screen.phone.R;

/**
 * The lock screen: page 0 is the PIN pad, page 1 the lock face.
 */
public class MuzeiLockActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Inflated with attachToRoot false because the adapter adds it to the pager itself in
		// instantiateItem.
		final UnlockPinView pinView = (UnlockPinView) getLayoutInflater().inflate(
				R.layout.pin_page, pager, false);
		pinView.setRootView((RootView) findViewById(R.id.root));
		pinView.setFadeAlpha(1);

		// Both pages are built once and reused: destroyItem only detaches a view, so
		// instantiateItem can add the same instance again.
		final View[] pages = { pinView, new View(this) };
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});

		// The pad's fade is how much of page 0 shows.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				// offset runs from 0 to 1 while leaving page 0, so an offset of 0.6 gives alpha
				// 0.4. Once position reaches 1 the pad stays fully faded.
				pinView.setFadeAlpha(position == 0 ? 1 - offset : 0);
			}
		});
	}

	public void callEmergencyNumber() {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")));
	}
}
