/*
 * A ViewFlipper that adds no behaviour of its own; the two-argument constructor is the one XML
 * inflation calls, so it has to stay.
 */
package com.velnelia.mecontacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The main screen's flipper, holding one view per grid. Layout inflation creates it from
 * R.layout.main.
 */
public class MyViewFlipper extends ViewFlipper {

	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
