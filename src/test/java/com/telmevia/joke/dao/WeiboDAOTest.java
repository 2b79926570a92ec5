/*
 * Round-trips Weibo records through WeiboDAO on the Robolectric application context: save, read
 * back with every field, delete by ids and delete all. weibo(id) derives every field from the id,
 * so a value read from the wrong column shows up as a mismatch.
 */
package com.telmevia.joke.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmevia.joke.model.Weibo;
import com.telmevia.joke.model.WeiboUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class WeiboDAOTest {

	private final WeiboDAO dao = new WeiboDAO(RuntimeEnvironment.getApplication());

	private static Weibo weibo(String id) {
		Weibo weibo = new Weibo();
		WeiboUser user = new WeiboUser();
		user.setScreen_name("user " + id);
		user.setProfile_image_url("http://host/avatar" + id + ".png");
		weibo.setUser(user);
		weibo.setId(id);
		weibo.setText("text " + id);
		weibo.setThumbnail_pic("http://host/s" + id + ".gif");
		weibo.setBmiddle_pic("http://host/m" + id + ".gif");
		weibo.setOriginal_pic("http://host/o" + id + ".gif");
		return weibo;
	}

	/**
	 * Joins the stored ids in the order findAllWeibos returns them, so an empty table gives an
	 * empty string.
	 */
	private String ids() {
		StringBuilder ids = new StringBuilder();
		for (Weibo weibo : dao.findAllWeibos()) {
			ids.append(weibo.getId()).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void savedJokesComeBackWithEveryField() {
		dao.save(weibo("7"));
		LinkedList<Weibo> found = dao.findAllWeibos();
		assertEquals(1, found.size());
		Weibo weibo = found.get(0);
		assertEquals("7", weibo.getId());
		assertEquals("text 7", weibo.getText());
		assertEquals("user 7", weibo.getUser().getScreen_name());
		assertEquals("http://host/avatar7.png", weibo.getUser().getProfile_image_url());
		assertEquals("http://host/s7.gif", weibo.getThumbnail_pic());
		assertEquals("http://host/m7.gif", weibo.getBmiddle_pic());
		assertEquals("http://host/o7.gif", weibo.getOriginal_pic());
		// Saving null reports true yet adds no row.
		assertTrue(dao.save(null));
		assertEquals(1, dao.findAllWeibos().size());
	}

	@Test
	public void deletesTakeTheGivenIdsOrAll() {
		for (String id : new String[] { "1", "2", "3", "4" }) {
			dao.save(weibo(id));
		}
		dao.deleteWeiboByIds(Arrays.asList("2", "4"));
		// Removing 2 and 4 from 1 to 4 leaves 1 and 3, in that order.
		assertEquals("1 3", ids());
		dao.deleteAllWeibos();
		assertEquals("", ids());
	}
}
