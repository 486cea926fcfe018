/*
 * Judges the field by its digits alone and caches the verdict, so the listener runs only when
 * validity flips and not on every keystroke.
 */
package com.talratia.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field for a phone number. It is valid with 10 digits, with 7 when partial numbers are
 * allowed, and empty when that is allowed; the validity listener runs when that changes.
 */
public class PhoneEditText extends EditText {
	private boolean allowPartial;
	private boolean allowEmpty;
	/**
	 * Starts false, which matches an empty field with neither allowance set.
	 */
	private boolean valid;
	private Runnable validityChangeListener;

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_PHONE);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateValidity();
			}
		});
	}

	public String getDigits() {
		// Punctuation is dropped: "(12) 34-5" gives "12345".
		return getText().toString().replaceAll("[^0-9]", "");
	}

	public boolean isValid() {
		int length = getDigits().length();
		// Only these exact counts pass: 11 digits is invalid, and 7 is invalid unless partial
		// numbers are allowed.
		return length == 10 || (allowPartial && length == 7) || (allowEmpty && length == 0);
	}

	private void updateValidity() {
		if (valid != isValid()) {
			// valid differs from isValid() here, so negating it brings the two back into
			// agreement.
			valid = !valid;
			if (validityChangeListener != null) {
				validityChangeListener.run();
			}
		}
	}

	public void setAllowPartial(boolean allowPartial) {
		this.allowPartial = allowPartial;
		// The setters recheck at once, so allowing empty on an empty field fires the listener.
		updateValidity();
	}

	public void setAllowEmpty(boolean allowEmpty) {
		this.allowEmpty = allowEmpty;
		updateValidity();
	}

	public void setValidityChangeListener(Runnable validityChangeListener) {
		// Replaces any earlier listener without running it.
		this.validityChangeListener = validityChangeListener;
	}
}
