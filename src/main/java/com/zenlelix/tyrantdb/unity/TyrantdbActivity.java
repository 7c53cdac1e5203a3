/*
 * Unity game activity that keeps a static reference to its live instance and forwards onResume and
 * onStop to TyrantdbGameTracker. initTyrantdb needs that stored instance, so a call before
 * onCreate or after onDestroy does nothing.
 */
package com.zenlelix.tyrantdb.unity;

import android.os.Bundle;

import com.game.framework.unity.GameActivity;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;

public class TyrantdbActivity extends GameActivity{
	private static TyrantdbActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		try{  
			// Loads the AsyncTask class on the thread running onCreate, before other code uses it.
			Class.forName("android.os.AsyncTask");  
		}
		catch(ClassNotFoundException  e){  
			e.printStackTrace();  
		}  
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TyrantdbGameTracker.onStop(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		TyrantdbGameTracker.onResume(this);
	}
	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so initTyrantdb no longer reaches a destroyed activity.
		instance = null;
		super.onDestroy();
	}
	
	public static void initTyrantdb(String label) {
		if (instance != null) {
			TyrantdbGameTracker.init(instance, "hsqj", label, null);
		}
	}
}
