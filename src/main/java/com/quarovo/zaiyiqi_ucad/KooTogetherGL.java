/*
 * Activity that loads the kootogethergl native library at class load, otherwise behaving as
 * KooUiActivity.
 */
package com.quarovo.zaiyiqi_ucad;

import android.os.Bundle;

import cn.quarovo.ui.KooUiActivity;

public class KooTogetherGL extends KooUiActivity {

	static {
		System.loadLibrary("kootogethergl");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
