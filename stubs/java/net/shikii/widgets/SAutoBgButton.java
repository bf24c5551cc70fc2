/*
 * Stand-in for net.shikii.widgets.SAutoBgButton, a library no registry serves: a Button,
 * inflatable from XML, that darkens its background while it is pressed.
 */
package net.shikii.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class SAutoBgButton extends Button {

	public SAutoBgButton(Context context) {
		super(context);
	}

	public SAutoBgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SAutoBgButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		Drawable background = getBackground();
		if (background == null) return;
		if (pressed) background.setColorFilter(Color.argb(110, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
		else background.clearColorFilter();
		invalidate();
	}
}
