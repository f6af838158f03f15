/*
 * Single no-argument callback that carries out a cancel action.
 */
package net.dalverix.listener;

public interface OnCancelListener {

    public void doCancel();
}
