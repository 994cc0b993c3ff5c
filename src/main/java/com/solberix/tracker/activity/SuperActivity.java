/*
 * Base activity that holds a skin name and uses it to look up a drawable resource by name for a
 * view's background; subclasses supply applySkin.
 */
package com.solberix.tracker.activity;

import android.app.Activity;

public abstract class SuperActivity extends Activity
{
	protected String skinName;

	protected abstract void applySkin();

	// The drawable skin_<skinName> as the view's background
	protected void setBackgroundById(int id)
	{
		findViewById(id).setBackgroundResource(getResources().getIdentifier("skin_" + skinName, "drawable", getPackageName()));
	}
}
