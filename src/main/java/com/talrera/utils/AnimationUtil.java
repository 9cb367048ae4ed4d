package com.talrera.utils;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtil {

	Context context;

	public AnimationUtil(Context context) {
		this.context = context;
	}

	// Fades between the two alphas and keeps the last one until the view clears it
	public Animation alphaAnimation(float fromAlpha, float toAlpha, int duration) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		return animation;
	}
}
