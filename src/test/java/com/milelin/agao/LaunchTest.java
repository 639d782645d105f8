/*
 * Launches the main activity under Robolectric and checks that its tab bar has five cells and that
 * the home grid's adapter reaches four items.
 */
package com.milelin.agao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.milelin.agao.fragments.TabbarFrag;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

	@Test
	public void launcherHandsOnToMainWithHomeFromServer() throws Exception {
		MainActivity main = launch();
		TabbarFrag tabbar = (TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag);
		assertEquals(5, tabbar.cellViews.length);
		ListAdapter home = innerAdapter(((PullToRefreshHeaderAndFooterGridView) main.findViewById(R.id.home_listview))
				.getRefreshableView().getAdapter());
		// The count goes through waitFor rather than being checked at once, so the home grid may
		// fill after launch returns.
		assertTrue(waitFor(() -> home.getCount() == 4));
	}
}
