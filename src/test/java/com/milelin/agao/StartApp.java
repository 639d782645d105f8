/*
 * Launches the app as its launcher would, waits until the home grid has pictures, and prints what
 * the main screen shows. It reads the title fragment's text, each tab cell's label with the
 * selected one starred, and the home fragment's picture list. The picture list is read by
 * reflection because the test has no other way to reach it.
 */
package com.milelin.agao;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.milelin.agao.beans.UserPic;
import com.milelin.agao.beans.UserPicSlideList;
import com.milelin.agao.fragments.HomeFrescoFrag;
import com.milelin.agao.fragments.TabbarFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the stub server and the app from
 * its launcher under Robolectric, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		// The count that the wait below reads comes from the grid's adapter after innerAdapter is
		// applied to it.
		ListAdapter home = innerAdapter(((PullToRefreshHeaderAndFooterGridView) main.findViewById(R.id.home_listview))
				.getRefreshableView().getAdapter());
		// Nothing is printed until the home request has answered and filled the grid, so the
		// counts and names below are not empty.
		waitFor(() -> home.getCount() > 0);

		TitleFrag title = (TitleFrag) main.getFragmentManager().findFragmentById(R.id.title_frag);
		TabbarFrag tabbar = (TabbarFrag) main.getFragmentManager().findFragmentById(R.id.tabbar_frag);
		System.out.println("== " + main.getClass().getSimpleName() + ": " + title.titleTextView.getText());
		StringBuilder tabs = new StringBuilder("tabs:");
		for (int i = 0; i < tabbar.cellViews.length; i++) {
			CharSequence t = ((TextView) tabbar.cellViews[i].findViewById(R.id.tabbar_cell_tv)).getText();
			// A cell with an empty label prints as "(icon)", and the selected index gets a star;
			// for example, a selected cell 1 with no text prints " [(icon)*]".
			tabs.append(" [").append(t.length() > 0 ? t : "(icon)").append(i == tabbar.getCurrentSelectIdx() ? "*" : "").append("]");
		}
		System.out.println(tabs);
		System.out.println("home, " + home.getCount() + " pictures from " + stubserver.StubServer.start() + ":");
		// The grid's adapter keeps its pictures in the fragment's homeList.
		Field list = HomeFrescoFrag.class.getDeclaredField("homeList");
		// setAccessible lets the reflective read below succeed whatever access the field is
		// declared with.
		list.setAccessible(true);
		for (UserPic pic : ((UserPicSlideList) list.get(main.getFragmentManager().findFragmentByTag("homeFrag"))).pics)
			System.out.println("  " + pic.name + " by " + pic.uname + ", " + pic.favorcount + " 赞过");
	}
}
