/*
 * Click callback receiving the Android View that was clicked.
 */
package net.dalverix.listener;

import android.view.View;

public interface OnExpandListClickListener {

    public void onClick(View v);
}
