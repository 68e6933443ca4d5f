package com.prilano.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A text field that cannot be typed in: a click opens a date picker, and the picked date is shown
 * as dd/MM/yyyy.
 */
public class DateDisplayPicker extends EditText {

	public DateDisplayPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar picked = Calendar.getInstance();
						picked.set(year, monthOfYear, dayOfMonth);
						setText(new SimpleDateFormat("dd/MM/yyyy").format(picked.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}
}
