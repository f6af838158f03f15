/*
 * Callback receiving the keyword string produced by a keypad click.
 */
package net.dalverix.listener;

public interface OnKeyPadClickListener {
    public void onkeyPadClick(String keyword);
}
