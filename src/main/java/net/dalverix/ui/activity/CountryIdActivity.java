/*
 * Shows the country-id screen: onCreate inflates activity_country_main and adds a new
 * CountryIdFragment to R.id.layout_countrymain.
 */
package net.dalverix.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import net.dalverix.R;
import net.dalverix.ui.CountryIdFragment;

public class CountryIdActivity extends BaseActivity {
	
	private CountryIdFragment countryIdFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_main);
		
		countryIdFragment = new CountryIdFragment();
		
		FragmentManager fm = getSupportFragmentManager();
		// The add runs on every onCreate, with no check of savedInstanceState.
		FragmentTransaction transcation = fm.beginTransaction();
		transcation.add(R.id.layout_countrymain, countryIdFragment);
		transcation.commit();
	}
}
