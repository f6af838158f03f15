/*
 * Contract for a dialog shown with a number-or-name string, then closed.
 */
package net.dalverix.listener;

public interface IDialogView {
    public void show(String numberorname);

    public void close();
}
