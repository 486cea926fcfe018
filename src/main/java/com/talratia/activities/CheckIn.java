/*
 * Builds and runs the personal-information step of check-in from the store's form definition.
 * buildFields hands each FormField to FormLayoutBuilder, which places it in the table and returns
 * a FieldViewHolder that reads, writes and validates that input. Every holder shares one change
 * callback, which calls refreshViews. performCheckIn stores the collected values in the guest form
 * and then routes to employee selection, service selection or the base check-in. Entered values
 * survive activity recreation as a JSON string: onSaveInstanceState writes it, and onCreate passes
 * it back into buildFields.
 */
package com.talratia.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talratia.widget.DateChangeListener;
import com.talratia.widget.DateEditText;
import com.talratia.widget.PhoneEditText;
import com.talratia.checkin.Branding;
import com.talratia.checkin.Customer;
import com.talratia.checkin.DataUtils;
import com.talratia.checkin.FormField;
import com.talratia.checkin.ServiceItem;
import com.talratia.henryday.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CheckIn extends CheckInStepActivity {
	/**
	 * Holders for the form's inputs in form order; LABEL fields have none. Built in onCreate
	 * before any other method here reads it.
	 */
	private List<FieldViewHolder> fields;

	/**
	 * Places fields into the TableLayout. A row holding one half field stays open in currentRow so
	 * the next non-full field can join it. At most two fields share a row, because joining clears
	 * currentRow.
	 */
	static class FormLayoutBuilder {
		private final TableLayout container;
		private final float density;
		TableRow currentRow;

		FormLayoutBuilder(TableLayout container) {
			this.container = container;
			// The constructor also clears the container, so each builder starts from an empty
			// form.
			this.density = container.getContext().getResources().getDisplayMetrics().density;
			this.container.removeAllViews();
		}

		int dp(int value) {
			return (int)(value * density);
		}

		/**
		 * Plus and minus are 30dp squares aligned with the value text; plus sits at the right edge
		 * and minus 10dp to its left.
		 */
		RelativeLayout.LayoutParams createTagParams(int tagId) {
			RelativeLayout.LayoutParams result = new RelativeLayout.LayoutParams(dp(30), dp(30));
			result.addRule(RelativeLayout.CENTER_VERTICAL);
			result.addRule(RelativeLayout.ALIGN_BASELINE, R.id.field_tag_value);
			if(tagId == R.id.field_tag_plus)
				result.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			else {
				result.addRule(RelativeLayout.LEFT_OF, R.id.field_tag_plus);
				result.rightMargin = dp(10);
			}
			return result;
		}

		Button createButton(RelativeLayout container, int tagId, View.OnClickListener onClick) {
			Button result = new Button(container.getContext(), null, R.style.bold_text);
			result.setId(tagId);
			result.setLayoutParams(createTagParams(tagId));
			result.setGravity(Gravity.CENTER);
			result.setBackgroundResource(tagId == R.id.field_tag_plus ? R.drawable.plussel : R.drawable.minussel);
			result.setOnClickListener(onClick);
			container.addView(result);
			return result;
		}

		/**
		 * Each cell has width 1 and weight 1, so the cells in a row split it evenly. JOIN_RIGHT
		 * drops the right padding and JOIN_LEFT the left, so two joined cells meet with no gap.
		 */
		LinearLayout createCell(TableRow row, FormField.FieldWidth width) {
			LinearLayout result = new LinearLayout(row.getContext());
			result.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
			result.setOrientation(LinearLayout.VERTICAL);
			int left = dp(5), right = dp(5);
			if(width == FormField.FieldWidth.JOIN_RIGHT)
				right = 0;
			else if(width == FormField.FieldWidth.JOIN_LEFT)
				left = 0;
			result.setPadding(left, 0, right, 0);
			row.addView(result);
			return result;
		}

		/**
		 * Trace: half field A opens a new row and keeps it in currentRow, half field B joins it
		 * and clears currentRow, and FULL field C gets a new row of its own. If a FULL field
		 * arrives while a row is open, endRow pads the old row first.
		 */
		LinearLayout addCell(FormField.FieldWidth width) {
			boolean keepRow = currentRow != null && width != FormField.FieldWidth.FULL;
			boolean preserveRow = currentRow == null && width != FormField.FieldWidth.FULL && width != FormField.FieldWidth.BREAK_HALF;
			TableRow row = keepRow ? currentRow : new TableRow(container.getContext());
			if (!keepRow) {
				row.setPadding(dp(15), dp(5), dp(15), dp(5));
				container.addView(row);
			}
			if (!keepRow && currentRow != null)
				endRow();
			currentRow = preserveRow ? row : null;
			LinearLayout result = createCell(row, width);
			// A BREAK_HALF field with no open row gets an empty partner cell at once, so it takes
			// half the row and leaves the row closed.
			if (!keepRow && width == FormField.FieldWidth.BREAK_HALF)
				createCell(row, FormField.FieldWidth.BREAK_HALF);
			return result;
		}

		/**
		 * Adds an empty cell so a lone half field keeps half the width. It does not clear
		 * currentRow, so callers that need a closed row set it to null themselves.
		 */
		void endRow() {
			if(currentRow != null)
				createCell(currentRow, FormField.FieldWidth.BREAK_HALF);
		}

		/**
		 * Appends the limit, so any filters the view already has stay in place.
		 */
		void addLengthFilter(EditText editText, int maxLength) {
			InputFilter[] filters = editText.getFilters();
			InputFilter[] newFilters = new InputFilter[filters.length + 1];
			System.arraycopy(filters, 0, newFilters, 0, filters.length);
			newFilters[filters.length] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(newFilters);
		}

		// Accepts either a date or a month offset ("P<n>M") relative to startDate
		Date parseDuration(String value, Date startDate) {
			if(value == null)
				return null;
			if(!value.startsWith("P"))
				return DataUtils.parseDate(value);
			// PT0S is a zero-length duration, so the bound is startDate itself.
			if(value.equals("PT0S"))
				return startDate;
			if(!value.endsWith("M"))
				return null;
			// For example, "P3M" with a startDate of 15 Jan gives the substring "3" and so 15 Apr,
			// while "P-1M" gives 15 Dec of the year before. "P1D" (no trailing M) and "PxM" (bad
			// number) both yield null.
			try {
				int offset = Integer.parseInt(value.substring(1, value.length() - 1));
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(startDate);
				calendar.add(GregorianCalendar.MONTH, offset);
				return calendar.getTime();
			}
			catch(NumberFormatException ex) {
				return null;
			}
		}

		int getBackgroundRes(FormField.FieldWidth width) {
			switch(width) {
				case JOIN_LEFT:
					return R.drawable.round_edit_text_left;
				case JOIN_RIGHT:
					return R.drawable.round_edit_text_right;
				default:
					return R.drawable.round_edit_text;
			}
		}
		/**
		 * Returns null for LABEL fields, which get a full-width row of their own and close any
		 * open half row. Every other type gets a cell with a bold label above its input, and
		 * fieldId becomes the input's view id.
		 */
		FieldViewHolder createField(FormField field, int fieldId) {
			final FormField.FieldType fieldType = field.getType();
			final int textColor = container.getContext().getResources().getColor(R.color.textcolor);
			if(fieldType == FormField.FieldType.LABEL) {
				TextView label = new TextView(container.getContext());
				label.setId(R.id.field_tag_label);
				label.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
				label.setText(field.getLabel());
				label.setPadding(dp(20), dp(5), dp(20), dp(5));
				label.setMaxLines(Integer.MAX_VALUE);
				label.setTextColor(textColor);
				TableRow row = new TableRow(container.getContext());
				row.addView(label);
				container.addView(row);
				endRow();
				currentRow = null;
				return null;
			}

			LinearLayout cell = addCell(field.getWidth());
			final FieldViewHolder holder = new FieldViewHolder(field, cell, fieldId);
			TextView label = new TextView(cell.getContext(), null, R.style.bold_text);
			label.setTextColor(textColor);
			label.setId(R.id.field_tag_label);
			label.setText(field.getLabel());
			label.setPadding(0, dp(5), 0, dp(5));
			cell.addView(label);
			if(fieldType == FormField.FieldType.DATE) {
				DateEditText dateView = new DateEditText(cell.getContext(), null);
				dateView.setId(fieldId);
				// Both bounds are computed against today truncated to the day, so a bound of
				// "PT0S" means today.
				Date now = DateEditText.truncateToDay(new Date());
				dateView.setMinDate(parseDuration(field.getMinValue(), now));
				dateView.setMaxDate(parseDuration(field.getMaxValue(), now));
				dateView.addDateChangeListener(new DateChangeListener() {
					@Override
					public void onDateChanged(DateEditText source, Date oldDate, Date newDate) {
						holder.notifyChanged();
					}
				});
				cell.addView(dateView);
			}
			else if(fieldType == FormField.FieldType.NUMBER) {
				// NUMBER fields have no EditText: a TextView holds the value and the plus/minus
				// buttons step it. getEditText therefore returns null for them, and the styling at
				// the end is skipped.
				RelativeLayout parent = new RelativeLayout(cell.getContext());

				View.OnClickListener onClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.onTagClick(v);
					}
				};

				RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				valueParams.addRule(RelativeLayout.CENTER_VERTICAL);
				valueParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				TextView value = new TextView(parent.getContext());
				value.setId(R.id.field_tag_value);
				value.setTextColor(textColor);
				value.setLayoutParams(valueParams);
				value.setPadding(dp(8), 0, 0, 0);

				parent.addView(value);
				createButton(parent, R.id.field_tag_plus, onClick);
				createButton(parent, R.id.field_tag_minus, onClick);
				cell.addView(parent);
				// Starts at 0, which setValue raises to the minimum when one is set; buildFields
				// may overwrite it with a saved value.
				holder.setValue(0);
			}
			else if(fieldType == FormField.FieldType.PHONE) {
				PhoneEditText phoneText = new PhoneEditText(cell.getContext(), null);
				phoneText.setId(fieldId);
				// A maximum length of exactly 7 becomes an 8-character filter, and a minimum of 7
				// or less turns on partial entry; isValid still accepts only 7 or 10 digits.
				if(field.getMaxLength() != null && field.getMaxLength() == 7)
					addLengthFilter(phoneText, 8);
				if(field.getMinLength() != null && field.getMinLength() <= 7)
					phoneText.setAllowPartial(true);
				phoneText.setAllowEmpty(!field.isRequired());
				phoneText.setValidityChangeListener(new Runnable() {
					@Override
					public void run() {
						holder.notifyChanged();
					}
				});
				cell.addView(phoneText);
			}
			else {
				EditText editText = new EditText(cell.getContext());
				editText.setId(fieldId);
				if(field.getMaxLength() != null)
					addLengthFilter(editText, field.getMaxLength());
				if(fieldType == FormField.FieldType.NAME) {
					editText.addTextChangedListener(createNameWatcher(holder));
					editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
				}
				else if(fieldType == FormField.FieldType.DIGITS) {
					editText.addTextChangedListener(createDigitsWatcher(holder));
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else
					editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
				cell.addView(editText);
			}

			EditText textView = holder.getEditText();
			if(textView != null) {
				// Android's own view-state saving is turned off; restored text comes from the
				// formValues map handled in onCreate instead.
				textView.setSaveEnabled(false);
				textView.setHint(field.getPlaceholder());
				textView.setBackgroundResource(getBackgroundRes(field.getWidth()));
				int horPadding = dp(8);
				int verPadding = dp(10);
				textView.setPadding(horPadding, verPadding, horPadding, verPadding);
			}

			return holder;
		}
	}

	/**
	 * Wraps one field's cell and finds the input by id on each access instead of holding it. id is
	 * the input's view id and view is the cell.
	 */
	static class FieldViewHolder {
		private final int id;
		private final FormField field;
		private final View view;
		private Runnable onChange;

		FieldViewHolder(FormField field, View view, int id) {
			this.field = field;
			this.view = view;
			this.id = id;
		}

		FormField getField() { return this.field; }

		/**
		 * Empty text counts as 0. For example, with a maximum of "5" and a value of 5, plus gives
		 * 6, which setValue clamps back to 5; the change callback still runs.
		 */
		void onTagClick(View view) {
			Integer val = (Integer)getValue();
			if(val == null)
				val = 0;
			boolean minus = view.getId() == R.id.field_tag_minus;
			setValue(val + (minus ? -1 : 1));
			notifyChanged();
		}

		void setValue(Object value) {
			// Null is ignored, so a field with no saved value keeps its default (0 for NUMBER).
			if(value == null)
				return;
			FormField.FieldType fieldType = getField().getType();
			if(fieldType == FormField.FieldType.DATE)
				((DateEditText)getEditText()).setDate(DataUtils.parseDate(value.toString()));
			else if(fieldType == FormField.FieldType.NUMBER) {
				// The value must be an Integer, and the field's min and max must be integer text,
				// or the cast or valueOf throws. Values out of range are clamped to the nearer
				// bound.
				int val = (Integer)value;
				Integer minVal = getField().getMinValue() == null ? null : Integer.valueOf(getField().getMinValue());
				Integer maxVal = getField().getMaxValue() == null ? null : Integer.valueOf(getField().getMaxValue());
				if(minVal != null && minVal > val)
					val = minVal;
				else if(maxVal != null && maxVal < val)
					val = maxVal;
				((TextView)getView().findViewById(R.id.field_tag_value)).setText(String.valueOf(val));
			}
			else
				getEditText().setText(value.toString());
		}

		void setOnChange(Runnable onChange) {
			this.onChange = onChange;
		}
		View getView() { return view; }

		/**
		 * DATE gives a Date, NUMBER gives an Integer (or null when the text is empty), and every
		 * other type gives the raw text, which is never null.
		 */
		Object getValue() {
			FormField.FieldType fieldType = getField().getType();
			if(fieldType == FormField.FieldType.DATE)
				return ((DateEditText)getEditText()).getDate();
			if(fieldType == FormField.FieldType.NUMBER) {
				String stringValue = ((TextView)getView().findViewById(R.id.field_tag_value)).getText().toString();
				return stringValue.length() == 0 ? null : Integer.valueOf(stringValue);
			}
			return getEditText().getText().toString();
		}

		/**
		 * Dates become strings through DataUtils.formatDate so the map can be stored and
		 * serialised; setValue parses them back with parseDate.
		 */
		Object getFormattedValue() {
			Object value = getValue();
			if(value != null && getField().getType() == FormField.FieldType.DATE)
				return DataUtils.formatDate((Date)value);
			return value;
		}

		/**
		 * An empty value passes only when the field is optional. The bounds are inclusive: a date
		 * or number equal to the min or max passes.
		 */
		boolean isValid() {
			Object value = getValue();
			if(value == null || value.toString().length() == 0)
				return !getField().isRequired();
			FormField.FieldType fieldType = getField().getType();
			if(fieldType == FormField.FieldType.DATE) {
				Date val = (Date)value;
				DateEditText dateEdit = (DateEditText)getEditText();
				if(dateEdit.getMinDate() != null && dateEdit.getMinDate().after(val))
					return false;
				if(dateEdit.getMaxDate() != null && dateEdit.getMaxDate().before(val))
					return false;
			}
			else if (fieldType == FormField.FieldType.NUMBER) {
				Integer val = (Integer)value;
				if(getField().getMinValue() != null && Integer.parseInt(getField().getMinValue()) > val)
					return false;
				if(getField().getMaxValue() != null && Integer.parseInt(getField().getMaxValue()) < val)
					return false;
			}
			else {
				int length = value.toString().length();
				// Phone length counts digits only, so formatting characters are ignored; a number
				// with 8 digits fails here before the min/max length checks.
				if(fieldType == FormField.FieldType.PHONE) {
					PhoneEditText phoneEdit = (PhoneEditText)getEditText();
					length = phoneEdit.getDigits().length();
					if(length != 7 && length != 10)
						return false;
				}
				if(getField().getMinLength() != null && getField().getMinLength() > length)
					return false;
				if(getField().getMaxLength() != null && getField().getMaxLength() < length)
					return false;
			}
			return true;
		}
		/**
		 * Null for NUMBER fields, whose cells contain no view with this id.
		 */
		EditText getEditText() { return (EditText)getView().findViewById(id); }
		TextView getLabel() { return (TextView)getView().findViewById(R.id.field_tag_label); }

		/**
		 * Does nothing until setOnChange is called. buildFields sets the callback after setValue,
		 * so filling in saved values triggers no refresh.
		 */
		void notifyChanged() {
			if(onChange != null)
				onChange.run();
		}
	}

	/**
	 * On bad input the whole text is replaced with its stripped form. That replace runs
	 * afterTextChanged again, and the clean second pass sends the one notification; for example
	 * "ab-c" becomes "abc".
	 */
	private static TextWatcher createNameWatcher(final FieldViewHolder holder) {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(hasInvalidChars(s.toString())) {
					String fixed = stripInvalidChars(s.toString());
					s.replace(0, s.length(), fixed, 0, fixed.length());
				}
				else
					holder.notifyChanged();
			}
		};
	}

	/**
	 * Uses the same two-pass scheme as the name watcher: "12a3" is replaced by "123", and the
	 * nested call finds nothing to strip and notifies.
	 */
	private static TextWatcher createDigitsWatcher(final FieldViewHolder holder) {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String original = s.toString();
				String fixed = s.toString().replaceAll("[^0-9]", "");
				if(!original.equals(fixed))
					s.replace(0, s.length(), fixed, 0, fixed.length());
				else
					holder.notifyChanged();
			}
		};
	}

	/**
	 * Only ASCII letters, digits, period, apostrophe and space are allowed; an empty string counts
	 * as valid.
	 */
	private static boolean hasInvalidChars(String s) {
		return !s.matches("[A-Za-z0-9.' ]*");
	}

	private static String stripInvalidChars(String s) {
		return s.replaceAll("[^A-Za-z0-9.' ]", "");
	}

	private TableLayout getFieldContainer() {
		return (TableLayout)findViewById(R.id.checkin_field_container);
	}

	/**
	 * values is null when there is no saved state. In that case the guest form's extras are used,
	 * but customer-count fields are not prefilled from them. Ids are assigned from 101 upward in
	 * form order, LABEL fields included. Each text input's next-focus points to the following text
	 * input, skipping NUMBER fields.
	 */
	protected List<FieldViewHolder> buildFields(List<FormField> fields, Map<String, Object> values) {
		final boolean isCurrent = values == null;
		if(isCurrent)
			values = getNCIApp().getGuestForm().getExtras();
		List<FieldViewHolder> result = new ArrayList<FieldViewHolder>(fields.size());
		FormLayoutBuilder builder = new FormLayoutBuilder(getFieldContainer());
		final Runnable onChange = new Runnable() {
			@Override
			public void run() {
				refreshViews();
			}
		};
		EditText prevEditText = null;
		int fieldId = 100;
		for(FormField field : fields) {
			FieldViewHolder holder = builder.createField(field, ++fieldId);
			if(holder != null) {
				if(!isCurrent || field.isNotCustomerCount())
					holder.setValue(values.get(field.getName()));
				result.add(holder);
				holder.setOnChange(onChange);

				EditText editText = holder.getEditText();
				if(editText != null) {
					if(prevEditText != null)
						prevEditText.setNextFocusDownId(fieldId);
					prevEditText = editText;
				}
			}
		}
		builder.endRow();
		return result;
	}

	/**
	 * Colours the minus (d1) and plus (d2) backgrounds together, so d2 must share d1's structure.
	 * A StateListDrawable is walked through its default, focused and pressed states, tinting each
	 * state's current child. Focused and pressed use the colour with its HSV value scaled by 0.8,
	 * so a value of 1.0 becomes 0.8. Both drawables get their original state back afterwards, and
	 * only layer 0 of a LayerDrawable is tinted.
	 */
	protected void tintDrawables(Drawable d1, Drawable d2, int color) {
		if(d1 instanceof StateListDrawable) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			hsv[2] *= 0.8f;
			int pressedColor = Color.HSVToColor(hsv);
			StateListDrawable stateList = (StateListDrawable)d1;
			int[] savedState = stateList.getState();
			int[] emptyState = new int[0];
			d1.setState(emptyState);
			d2.setState(emptyState);
			tintDrawables(stateList.getCurrent(), d2.getCurrent(), color);
			int[] focusedState = new int[] { android.R.attr.state_focused };
			d1.setState(focusedState);
			d2.setState(focusedState);
			tintDrawables(stateList.getCurrent(), d2.getCurrent(), pressedColor);
			int[] pressedState = new int[] { android.R.attr.state_pressed };
			d1.setState(pressedState);
			d2.setState(pressedState);
			tintDrawables(stateList.getCurrent(), d2.getCurrent(), pressedColor);
			d1.setState(savedState);
			d2.setState(savedState);
		}
		else if(d1 instanceof LayerDrawable) {
			LayerDrawable layer = (LayerDrawable)d1;
			tintDrawables(layer.getDrawable(0), ((LayerDrawable)d2).getDrawable(0), color);
		}
		else if(d1 instanceof GradientDrawable) {
			((GradientDrawable)d1).setColor(color);
			((GradientDrawable)d2).setColor(color);
		}
	}

	/**
	 * Runs on every resume: labels pass through branding.replace, and NUMBER steppers get the
	 * accent colour.
	 */
	protected void applyBranding(Branding branding) {
		for(FieldViewHolder fieldHolder : fields) {
			TextView label = fieldHolder.getLabel();
			label.setText(branding.replace(label.getText().toString()));
			if(fieldHolder.getField().getType() == FormField.FieldType.NUMBER) {
				View view = fieldHolder.getView();
				tintDrawables(view.findViewById(R.id.field_tag_minus).getBackground(), view.findViewById(R.id.field_tag_plus).getBackground(), branding.config.accentColor.intValue());
			}
		}
	}

	@Override
	protected String getLogTag() {
		return "CheckIn";
	}

	@Override
	protected boolean canCheckIn() {
		// Check-in needs at least one service and every field to be valid.
		if(!store.hasServices())
			return false;
		for(FieldViewHolder field : fields)
			if(!field.isValid())
				return false;
		return true;
	}

	@Override
	protected void refreshViews() {
		super.refreshViews();
		updateStepLabel();
	}

	/**
	 * Tells the guest check-in is unavailable, opens StoreInfo and closes this step.
	 */
	private void showUnavailable() {
		showToast(getString(R.string.Sorry_Net_Check_In_is_currently_unavailable_at_this_location));
		startActivity(new Intent(getApplicationContext(), StoreInfo.class));
		finish();
	}

	private List<ServiceItem> getServices() {
		return this.store.getServices();
	}

	/**
	 * Values go into the guest form before routing. With employee choice on, SelectEmployee opens
	 * if the store has employees. Otherwise the next available employee is used and the service
	 * count decides. More than one service opens SelectService. Exactly one is chosen directly and
	 * then either fetches appointment times or checks in. None shows the unavailable message.
	 */
	@Override
	protected void performCheckIn() {
		getNCIApp().getGuestForm().setExtras(collectValues());
		getNCIApp().saveGuestForm();
		if(store.getChooseEmployee()) {
			if(store.hasEmployees()) {
				startActivityForResult(new Intent(this, SelectEmployee.class), 1);
				refreshViews();
			}
			else
				showUnavailable();
		}
		else {
			getNCIApp().setSelectedEmployee(Customer.NEXT_AVAILABLE);
			if(getServices().size() > 1) {
				startActivityForResult(new Intent(this, SelectService.class), 1);
				refreshViews();
			} else if (getServices().size() == 1) {
				getNCIApp().setProducts(Collections.singleton(getServices().get(0)));
				if(store.getAppointmentBased())
					fetchAppointmentTimes(-1L, Arrays.asList(getServices().get(0).getServiceId()));
				else
					super.performCheckIn();
			} else {
				showUnavailable();
			}
		}
	}

	@Override
	protected int getStepIndex() {
		return 1;
	}

	@Override
	protected String getStepTitle() {
		return getBranding().getPersonalInfoLabel();
	}

	/**
	 * Fields whose value is null, such as an empty NUMBER, are left out; text fields are always
	 * included, even when empty.
	 */
	protected Map<String, Object> collectValues() {
		Map<String, Object> result = new HashMap<String, Object>(fields.size());
		for(FieldViewHolder fieldHolder : fields) {
			Object value = fieldHolder.getFormattedValue();
			if(value != null)
				result.put(fieldHolder.getField().getName(), value);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);
		if(isFeatureRequested())
			getNextButton().setVisibility(View.VISIBLE);
		// The last argument is the default; a null result makes buildFields fall back to the guest
		// form's extras.
		Map<String, Object> fieldValues = getNCIApp().getMapFromBundle(savedInstanceState, "formValues", null);
		fields = buildFields(store.getFormFields(getBranding().getCategory()), fieldValues);
		refreshViews();
		View layoutView = findViewById(R.id.checkinlayout);
		// When the layout itself takes focus, the keyboard is dismissed through the first field
		// that has an EditText.
		layoutView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					EditText reqField = null;
					for(Iterator<FieldViewHolder> iter = fields.iterator(); reqField == null && iter.hasNext();)
						reqField = iter.next().getEditText();
					if(reqField != null)
						dismissKeyboard(reqField);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyBranding(getBranding());
		// Focuses the first text input only if it is empty. NUMBER fields are skipped, and the
		// loop stops after the first text input either way.
		for(FieldViewHolder fieldHolder : fields) {
			EditText text = fieldHolder.getEditText();
			if(text == null)
			    continue;
			if(text.getText().toString().length() == 0)
				text.requestFocus();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Dates are already strings from getFormattedValue, so the map converts to JSON directly;
		// onCreate reads it back under the same key.
		outState.putString("formValues", new JSONObject(collectValues()).toString());
		super.onSaveInstanceState(outState);
	}
}
