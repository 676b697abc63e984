/*
 * Reuses the result screen without its top header and with the share button hidden. INVISIBLE
 * keeps the button's space, so the other menu buttons keep their places; lifecycle calls pass
 * straight through.
 */
package com.telrifen.ui;

import android.os.Bundle;
import android.view.View;

import com.telrifen.R;

public class WebviewActivity extends ResultActivity {

	@SuppressWarnings("unused")
	private final static String TAG = "WebviewActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = findViewById(R.id.top_head);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		if (mc_fenx != null) {
			mc_fenx.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
}
