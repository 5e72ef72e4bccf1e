/*
 * A TextView whose typeface is always the cached UVNMangTre asset font, whatever typeface a caller
 * or layout passes in.
 */
package com.pe.downloader.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewUVNMangTre extends TextView {

	public TextViewUVNMangTre(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextViewUVNMangTre(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewUVNMangTre(Context context) {
		super(context);
	}

	@Override
	public void setTypeface(Typeface tf) {
		// The argument is ignored; if the font fails to load, null is passed on.
		tf = UtilityFont.getFont(getContext(), "UVNMangTre", "UVNMangTre.TTF");
		super.setTypeface(tf);
	}

}
