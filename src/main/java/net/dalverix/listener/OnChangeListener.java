/*
 * Callback told to switch to the tab at a given index.
 */
package net.dalverix.listener;

public interface OnChangeListener {

    public void changeTab(int index);
}
