/*
 * Walks a media edit window through a search and a pick. setMedia fills the field from the file
 * name, and the search button queries the search page. The results fill a list whose rows show
 * title and actor line. Picking a row closes the window and starts MyIntentService, which stores
 * title, id and cover under keys prefixed with the media id. A later search with no results shows
 * the empty-state text. Views are reached by child index, so these positions are part of what is
 * tested.
 */
package com.brivelia.LocalPlayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelia.LocalPlayer.MainLooper;
import com.brivelia.LocalPlayer.TestServer;
import com.brivelia.LocalPlayer.component.service.MyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditWindowTest {

	private static final String SEARCH = "http://movie.douban.com/subject_search";

	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String result(String id, String title, String act) {
		// Unlike the scraper test, the title link has no trailing span, so titles are expected
		// exactly as written.
		return "<table><tr><td><a href=\"http://movie.douban.com/subject/" + id + "/\"><img src=\"http://img3.douban.com/s" + id + ".jpg\" /></a></td>"
				+ "<td><div class=\"pl2\"><a href=\"http://movie.douban.com/subject/" + id + "/\" class=\"\">" + title + "</a></div>"
				+ "<p class=\"pl\">" + act + "</p></td></tr></table>";
	}

	private static String text(View row, int child) {
		// Reads the text of the TextView at index child inside a list row.
		return ((TextView) ((ViewGroup) row).getChildAt(child)).getText().toString();
	}

	@Test
	public void searchesDoubanAndKeepsThePickedResultForTheMedia() throws Exception {
		server.serve(SEARCH, "<p class=\"ul first\"></p>" + result("1291546", "Farewell My Concubine", "1993 / Leslie Cheung")
				+ result("1292722", "Titanic", "1997 / Leonardo") + "<div class=\"entrance\">");
		server.serve("http://movie.douban.com/subject/1291546/photos", "<a href=\"http://movie.douban.com/photos/photo/2173577632/\">");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditWindow window = new EditWindow(activity);
		window.setMedia(7, "Farewell.My.Concubine.1993.mkv");
		ViewGroup content = (ViewGroup) window.getContentView();
		ViewGroup top = (ViewGroup) content.getChildAt(0);
		EditText field = (EditText) top.getChildAt(0);
		ListView list = (ListView) content.getChildAt(1);
		TextView empty = (TextView) content.getChildAt(2);
		// Only the last extension .mkv is removed; the dots inside the name stay.
		assertEquals("Farewell.My.Concubine.1993", field.getText().toString());

		window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		top.getChildAt(1).performClick();
		// The empty view shows the searching text as soon as the click happens, before any result
		// arrives.
		assertEquals("搜索......", empty.getText().toString());
		MainLooper.until(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());
		// The request carries the field text as search_text, plus cat=1002.
		assertEquals("search_text=Farewell.My.Concubine.1993&cat=1002", server.lastQuery);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Farewell My Concubine", text(row, 0));
		assertEquals("1993 / Leslie Cheung", text(row, 1));
		// Passing the first row as convertView checks that a recycled row is refilled with the
		// second result's texts.
		View recycled = list.getAdapter().getView(1, row, list);
		assertEquals("Titanic", text(recycled, 0));
		assertEquals("1997 / Leonardo", text(recycled, 1));

		list.performItemClick(row, 0, 0);
		// Picking a row hides the window and starts the service.
		assertFalse(window.isShowing());
		Intent started = shadowOf(activity).getNextStartedService();
		// Robolectric only records started services, so the recorded intent is run by hand with
		// flags 0 and start id 1.
		Robolectric.buildIntentService(MyIntentService.class, started).create().startCommand(0, 1);
		SharedPreferences prefs = activity.getSharedPreferences(MyIntentService.PREFS_MEDIA_EXTRA, Context.MODE_PRIVATE);
		// Waits for the cover key; the served photo id 2173577632 must come back as the public
		// photo URL.
		MainLooper.until(() -> prefs.contains("7_img"));
		assertEquals("Farewell My Concubine", prefs.getString("7_title", null));
		assertEquals("1291546", prefs.getString("7_sourceId", null));
		assertEquals("http://img3.douban.com/view/photo/photo/public/p2173577632.jpg", prefs.getString("7_img", null));

		// The two markers with nothing between them give no results.
		server.serve(SEARCH, "<p class=\"ul first\"></p><div class=\"entrance\">");
		window.setMedia(8, "nothing");
		window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		top.getChildAt(1).performClick();
		// Once the empty answer is parsed, the no-results text replaces the searching text, the
		// list is empty and the empty view is visible.
		MainLooper.until(() -> "暂无搜索结果！".equals(empty.getText().toString()));
		assertEquals("暂无搜索结果！", empty.getText().toString());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}
}
