/*
 * Exercises the Dao favourite table. It checks insert with a duplicate URL rejected and lookup by
 * URL, and that setting favourites by id lists the latest set first. It also checks deleting by
 * URL and by id.
 */
package com.telrifen.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrifen.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DaoTest extends AppTestBase {

	private static List<String> favourites() {
		List<String> rows = new ArrayList<String>();
		for (MyFavouriteEntity mf : Dao.getAllMyFavourite(app())) {
			rows.add(mf.getUrl() + " " + mf.getKeyword());
		}
		return rows;
	}

	@Test
	public void duplicateUrlIgnoredAndFavouritesSetUnsetByIdAndUrlNewestFirst() throws Exception {
		int a = store("http://x/a", "apple");
		assertTrue(a > 0);
		// A second insert with the same URL returns 0 and stores nothing.
		assertEquals(0, store("http://x/a", "again"));
		int b = store("http://x/b", "bear");
		MyFavouriteEntity found = Dao.getMyFavouriteEntityByUrl(app(), "http://x/a");
		assertEquals(a, found.getId());
		assertEquals(Dao.UNFAVOURITED, found.getFavourited());
		// An unknown URL gives an entity with id 0, not null.
		assertEquals(0, Dao.getMyFavouriteEntityByUrl(app(), "http://x/none").getId());

		Dao.setFavourite(app(), a);
		// The pause makes the two set times differ, so the newest-first order is fixed.
		Thread.sleep(5);
		Dao.setFavourite(app(), b);
		assertEquals(List.of("http://x/b bear", "http://x/a apple"), favourites());
		Thread.sleep(5);
		Dao.setFavourite(app(), a);
		// Setting a again moves it back to the front.
		assertEquals(List.of("http://x/a apple", "http://x/b bear"), favourites());

		Dao.delFavourite(app(), "http://x/a");
		assertEquals(List.of("http://x/b bear"), favourites());
		Dao.delFavourite(app(), b);
		assertTrue(favourites().isEmpty());
	}
}
