/*
 * Tests the search-page scraper and the cover lookup against pages served by TestServer, as a
 * plain JUnit test without Robolectric. The scraper must keep only linked results between the
 * page's start and end markers. The cover lookup must turn the first photo link into a public
 * photo URL or fall back to the given image.
 */
package com.brivelia.LocalPlayer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivelia.LocalPlayer.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

public class DoubanApiTest {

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

	/**
	 * Builds one result in the page's markup: the subject link and image share the id, the title
	 * link holds the title followed by a span, and the pl paragraph holds the actor line.
	 */
	private static String result(String id, String title, String act) {
		return "<table><tr><td><a href=\"http://movie.douban.com/subject/" + id + "/\"><img src=\"http://img3.douban.com/s" + id + ".jpg\" /></a></td>\n"
				+ "<td><div class=\"pl2\"><a href=\"http://movie.douban.com/subject/" + id + "/\" class=\"\">" + title + "\n  <span style=\"font-size:12px;\">x</span></a></div>\n"
				+ "<p class=\"pl\">" + act + "</p></td></tr></table>";
	}

	@Test
	public void parsesTheSearchPage() {
		// The table without a subject link is skipped, so two results come back from between the
		// ul first and entrance markers.
		server.serve(SEARCH, "<html><p class=\"ul first\"></p>" + result("1291546", "Farewell", "1993 / Leslie") + "<table>no link</table>"
				+ result("1292722", "Titanic", "1997 / Leo") + "<div class=\"entrance\"></div></html>");
		ArrayList<DoubanInfo> list = DoubanApi.getResult("film");
		assertEquals(2, list.size());
		DoubanInfo first = list.get(0);
		assertEquals("1291546", first.doubanId);
		// Tags are stripped and the whitespace before the span is dropped, so the span text x ends
		// up glued to the title.
		assertEquals("Farewellx", first.title);
		assertEquals("1993 / Leslie", first.act);
		assertEquals("http://img3.douban.com/s1291546.jpg", first.img);
		assertEquals("1292722", list.get(1).doubanId);

		// Without the two marker elements the same result yields an empty list, not null.
		server.serve(SEARCH, "<html>" + result("1291546", "Farewell", "1993") + "</html>");
		assertTrue(DoubanApi.getResult("film").isEmpty());
	}

	@Test
	public void coverIsTheFirstPhotoOrTheGivenOne() {
		server.serve("http://movie.douban.com/subject/1291546/photos",
				"<a href=\"http://movie.douban.com/photos/photo/2173577632/\"></a><a href=\"http://movie.douban.com/photos/photo/1/\"></a>");
		// The first photo id on the photos page becomes the public photo URL; the second link is
		// ignored.
		assertEquals("http://img3.douban.com/view/photo/photo/public/p2173577632.jpg", DoubanApi.getCoverByDoubanId("1291546", "small.jpg"));
		// For an id with no served photos page, the given fallback is returned unchanged.
		assertEquals("small.jpg", DoubanApi.getCoverByDoubanId("404", "small.jpg"));
	}
}
