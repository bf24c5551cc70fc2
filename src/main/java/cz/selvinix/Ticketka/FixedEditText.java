package cz.selvinix.Ticketka;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/*
 * An EditText that, when the keyboard is closed with Back, gives up its focus to focusFix.
 */
public class FixedEditText extends EditText {

	public TextView focusFix;

	public FixedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus();
			if (focusFix != null) focusFix.requestFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
