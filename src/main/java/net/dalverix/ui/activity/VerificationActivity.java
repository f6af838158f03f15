/*
 * Hosts a VerificationFragment in R.id.layout_main and gives it the USER_PHONE extra from the
 * starting intent. Back key presses are passed on to the fragment.
 */
package net.dalverix.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import net.dalverix.R;
import net.dalverix.ui.VerificationFragment;

public class VerificationActivity extends BaseActivity {


    private VerificationFragment verificationFragment;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_verification_main);//将布局文件显示到activity中
        FragmentManager fm = getSupportFragmentManager();
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState != null) {
            // Adding a new fragment here would put a second copy on top of the restored one.
            // Looking it up only relinks the field that onKeyDown uses.
            verificationFragment = (VerificationFragment) fm.findFragmentById(R.id.layout_main);
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        verificationFragment = new VerificationFragment();
        String phone=getIntent().getStringExtra("USER_PHONE");
        //通过bundle 将verfragment 和当前activity 绑定，将phone数据传递过去
        Bundle bundle = new Bundle ();
        bundle.putString("USER_PHONE",phone);
        verificationFragment.setArguments(bundle);
        transaction.add(R.id.layout_main, verificationFragment);
        transaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The fragment's onBack runs first, and then the key still goes to the superclass for
            // its default handling.
            verificationFragment.onBack();
        }
        return super.onKeyDown(keyCode, event);
    }
}
