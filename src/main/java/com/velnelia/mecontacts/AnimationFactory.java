/*
 * Builds the view animations the app uses: four horizontal slides that move a view in from, or out
 * to, either side of its parent, and a random effect for a call image. Each slide lasts 600 ms and
 * slows as it ends. The random effect is either a 3D spin about one of four axes or a shake loaded
 * from resources.
 */
package com.velnelia.mecontacts;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Random;

/**
 * Creates and holds animations used within the app
 */
public class AnimationFactory {
	/**
	 * Built once, when the class loads, by the four factory methods below, so every caller shares
	 * these same four instances.
	 */
	public static Animation animInLeft = inFromLeftAnimation();
	public static Animation animInRight  = inFromRightAnimation();
	public static Animation animToLeft = outToLeftAnimation();
	public static Animation animToRight = outToRightAnimation();
	
	public static Animation getRandomAnimationForCall(ImageView view){

		// The spin pivots on the view's centre. Before the view is laid out its width and height
		// are 0, so the pivot falls at 0,0.
		final float centerX = view.getWidth()/2.0f;
		final float centerY = view.getHeight()/2.0f;

		Random rand = new Random();
		boolean reverse = rand.nextBoolean();
		// Values 0 to 3 pick an axis. 4 matches no case and leaves axis as ' ', so on average the
		// shake runs one time in five.
		int randomInt = rand.nextInt(5);
		// ' ' means no rotation: the shake animation is used instead
		char axis=' ';
		switch(randomInt){
		case 0:
			axis = 'X';
			break;
		case 1:
			axis = 'Y';
			break;
		case 2:
			axis = 'Z';
			break;
		case 3:
			axis = 'A';
			break;
		}

		Animation anim;
		if (axis != ' '){
			// Turns from 0 to 360 degrees in 500 ms while speeding up, and setFillAfter keeps the
			// final frame after it ends.
			Rotate3dAnimation rotation = new Rotate3dAnimation(0, 360, centerX, centerY, 5f, reverse, axis);
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new AccelerateInterpolator());
			anim = rotation;
		} else {
			anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
		}
		return anim;
	}

	public static Animation inFromRightAnimation() {

		// Offsets are fractions of the parent's width: +1.0 starts the view one full parent width
		// to the right and 0.0 ends it in place. The other three methods change only these start
		// and end values.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		
		inFromRight.setDuration(600);
		inFromRight.setInterpolator(new DecelerateInterpolator());
		return inFromRight;

	}

	public static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);
		outtoLeft.setDuration(600);
		outtoLeft.setInterpolator(new DecelerateInterpolator());
		return outtoLeft;
	}

	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromLeft.setDuration(600);
		inFromLeft.setInterpolator(new DecelerateInterpolator());
		return inFromLeft;
	}
	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);
		outtoRight.setDuration(600);
		outtoRight.setInterpolator(new DecelerateInterpolator());
		return outtoRight;
	}


}
