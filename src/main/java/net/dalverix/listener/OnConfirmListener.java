/*
 * Single no-argument callback that carries out a confirm action.
 */
package net.dalverix.listener;

public interface OnConfirmListener {

    public void doConfirm();
}
