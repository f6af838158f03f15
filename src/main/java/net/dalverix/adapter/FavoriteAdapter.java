/*
 * Binds a list of User objects, passing it unchanged to CustomAdapter.
 */
package net.dalverix.adapter;

import java.util.List;

import net.dalverix.bean.User;

public class FavoriteAdapter extends CustomAdapter<User> {

	public FavoriteAdapter(List<User> list) {
		super(list);
	}
}
