/*
 * Single no-argument callback asked to load more.
 */
package net.dalverix.listener;

public interface OnLoadListener {
    public void loadMore();
}
