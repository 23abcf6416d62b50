/*
 * Enum of four photo booth poses, each with a drawable id and a sound string id. getDrawableId
 * looks up the image by name through the application instead, using the LANGUAGE file preference.
 */
package com.brisavel.studiopro.model;

import android.content.Context;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.StudioProApplication;

public enum PhotoStep
{
	LOOK_RIGHT(R.drawable.photoboothlookright, R.string.look_to_right_sound),
	WINK_AND_SMILE(R.drawable.photoboothwinksmile, R.string.wink_and_smile_sound),
	LOOK_UP(R.drawable.photoboothlookup, R.string.look_up_sound),
	STICK_OUT_YOUR_TONGUE(R.drawable.photoboothsticktongueout, R.string.stick_out_your_tongue_sound);

	/**
	 * Indexed by ordinal(), so this order must match the order of the constants.
	 */
	private String[] drawables = new String[]
	{ "photoboothlookright", "photoboothwinksmile", "photoboothlookup", "photoboothsticktongueout" };

	private final int drawableId;
	public final int soundStringId;

	PhotoStep(int drawableId, int soundId)
	{
		this.drawableId = drawableId;
		this.soundStringId = soundId;
	}

	public int getDrawableId(Context context)
	{
		// Throws ClassCastException unless the application context is a StudioProApplication.
		StudioProApplication app = (StudioProApplication)context.getApplicationContext();
		return app.getDrawableResourceId(context.getResources(), drawables[ordinal()], StudioProApplication.AssetFilePreference.LANGUAGE);
	}
}
