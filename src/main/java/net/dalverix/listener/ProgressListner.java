/*
 * Progress callback receiving a long count of what has been transferred.
 */
package net.dalverix.listener;

public interface ProgressListner {
    public void transferred(long transfed);
}
