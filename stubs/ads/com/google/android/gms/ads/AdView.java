// Stand-in for the Google Mobile Ads banner: ads are an outside service and are not rebuilt.
// It shows a plain banner-sized box and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The SDK's AdView is a ViewGroup; this is a TextView.
 */
public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs){
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
		setText("Ad");
		setGravity(android.view.Gravity.CENTER);
	}

	public void loadAd(AdRequest request){
	}
}
