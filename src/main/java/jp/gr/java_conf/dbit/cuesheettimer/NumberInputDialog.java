/*
 * Shows a keypad dialog for entering a duration in one of three formats and returns it in seconds:
 * hours-minutes-seconds packed as decimal digits (format 0), whole minutes (format 1) or plain
 * seconds (format 2). The caller passes a starting value in seconds as "num" and an opaque "type"
 * in the arguments. Buttons and hardware keys edit the packed value through appendDigit,
 * deleteDigit and resetValue, and each edit redraws the text view. A format change converts
 * through seconds, so the shown duration stays the same apart from truncation. On Register,
 * Cancel, Enter or Esc, the current value goes back as seconds to the target fragment or, if there
 * is none, to the activity.
 */
package jp.gr.java_conf.dbit.cuesheettimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 数値を入力する
 *
 */
public class NumberInputDialog extends DialogFragment {
	/**
	 * Inflated in onCreateDialog; updateDisplay reads from it, so it must exist before the first
	 * redraw.
	 */
	View dialogView;

	/* 現在入力されている数値 */
	int value = 0;

	/* 入力されている数値の形式 */
	int format = 0;

	/* 直前まで入力されていた数値を破棄して新規入力する */
	boolean startNew = false;

	/* 値の種類 */
	int type;

	/**
	 * Shifts the digit in from the right and drops the oldest digit once the format's width is
	 * full: 7 digits for format 0 or 2, and 5 for format 1.
	 */
	private void appendDigit(int digit) {
		if (startNew) {
			value = 0;
			startNew = false;
		}

		// Multiplying first and then taking the remainder keeps the width, e.g. format 0 value
		// 1234567 plus 8 gives 12345670 % 10000000 = 2345670, then 2345678.
		value *= 10;
		switch (format) {
		case 0:
			value %= 10000000;
			break;
		case 1:
			value %= 100000;
			break;
		case 2:
			value %= 10000000;
			break;
		}
		value += digit;

		updateDisplay();
	}

	/**
	 * Integer division removes the last digit (1234 becomes 123), and clearing startNew makes the
	 * next digit append instead of replacing.
	 */
	private void deleteDigit() {
		startNew = false;
		value /= 10;
		updateDisplay();
	}

	/**
	 * Format 0 is drawn as HHH:MM:SS with leading zeros by peeling decimal digits from the
	 * millions place down, e.g. 1234 shows as 000:12:34; the other formats show the plain number.
	 */
	private void updateDisplay() {
		String text = "";

		if (format == 0) {
			int num = value;
			int divide = 1000000;

			String sign = "";
			if (num < 0) {
				num = -1 * num;
				sign = "-";
			}

			// The same divide and num run on through all three loops, so the positions are 3 + 2 +
			// 2 = 7 digits in total.
			for (int tmp = 0; tmp < 3; tmp++) {
				sign = sign + num / divide;
				num %= divide;
				divide /= 10;
			}
			text += (sign + ":");

			for (int tmp = 0; tmp < 2; tmp++) {
				text += num / divide;
				num %= divide;
				divide /= 10;
			}
			text += ":";

			for (int tmp = 0; tmp < 2; tmp++) {
				text += num / divide;
				num %= divide;
				divide /= 10;
			}
		} else {
			// Minutes and seconds are shown without padding or separators.
			text += value;
		}

		TextView view = dialogView
				.findViewById(R.id.textView_num);
		view.setText(text);
	}

	private void resetValue() {
		startNew = false;
		value = 0;
		updateDisplay();
	}

	/**
	 * Reads the packed value by its current format; in format 0 the last four digits are MMSS and
	 * the rest are hours.
	 */
	private int toSeconds() {
		switch (format) {
		case 0:
			int hour = value / 10000;
			int minute = value % 10000;
			int second = minute % 100;
			minute = minute / 100;
			// Entered fields may be above 59, so they are clamped instead of carried: 199 gives
			// minute 1, second 99 to 59, so 119 seconds.
			if (second > 59) {
				second = 59;
			}
			if (minute > 59) {
				minute = 59;
			}
			if (hour > 999) {
				hour = 999;
			}
			second = second + (minute * 60) + (hour * 60 * 60);
			return second;
		case 1:
			return value * 60;
		case 2:
			return value;
		default:
			return 0;
		}
	}

	/**
	 * Inverse of toSeconds for the current format; minutes drop any leftover seconds, e.g. 125
	 * seconds gives 2.
	 */
	private void fromSeconds(int second) {
		switch (format) {
		case 0:
			int hour = second / 3600;
			int minute = second % 3600;
			int sec = minute % 60;
			minute = minute / 60;
			value = 10000 * hour + 100 * minute + sec;
			break;
		case 1:
			value = second / 60;
			break;
		case 2:
			value = second;
			break;
		}
	}

	/**
	 * Cancel also sends the current value, so the receiver has to check the result code.
	 */
	private void sendResult(int code) {
		/* 結果を返す */
		Intent data = new Intent();
		data.putExtra("num", toSeconds());
		data.putExtra("type", type);

		// A target fragment takes precedence; otherwise the activity receives the result through a
		// one-shot pending result with the same request code.
		Fragment target = getTargetFragment();
		if (null != target) {
			/* Fragmentに結果を返す */
			target.onActivityResult(getTargetRequestCode(), code,
					data);
		}
		else {
			/* Activityに結果を返す */
			FragmentActivity fa = getActivity();
			PendingIntent pi = fa.createPendingResult(getTargetRequestCode(), data,
					PendingIntent.FLAG_ONE_SHOT);
			try {
				pi.send(code);
			} catch (CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts with the old format before switching, so 3725 seconds shown as 0010205 becomes 62
	 * in minutes. The next digit then starts a new entry.
	 */
	private void setFormat(int kind) {
		startNew = true;
		int seconds = toSeconds();
		format = kind;
		fromSeconds(seconds);
		updateDisplay();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Each new dialog opens in format 0 with the passed seconds shown, and the first typed
		// digit replaces them.
		startNew = true;
		format = 0;
		fromSeconds(getArguments().getInt("num"));
		type = getArguments().getInt("type");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// 今回はカスタムViewを表示させてみる
		LayoutInflater factory = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = factory.inflate(R.layout.dialog_num, null);

		updateDisplay();

		dialogView.findViewById(R.id.button_num_reset).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						resetValue();
					}
				});

		// Two appends enter "00". The second one appends, because the first has already cleared
		// startNew.
		dialogView.findViewById(R.id.button_00).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(0);
				appendDigit(0);
			}
		});

		dialogView.findViewById(R.id.button_0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(0);
			}
		});

		dialogView.findViewById(R.id.button_1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(1);
			}
		});

		dialogView.findViewById(R.id.button_2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(2);
			}
		});

		dialogView.findViewById(R.id.button_3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(3);
			}
		});

		dialogView.findViewById(R.id.button_4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(4);
			}
		});

		dialogView.findViewById(R.id.button_5).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(5);
			}
		});

		dialogView.findViewById(R.id.button_6).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(6);
			}
		});

		dialogView.findViewById(R.id.button_7).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(7);
			}
		});

		dialogView.findViewById(R.id.button_8).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(8);
			}
		});

		dialogView.findViewById(R.id.button_9).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit(9);
			}
		});

		dialogView.findViewById(R.id.button_del).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDigit();
			}
		});

		RadioGroup radioGroup= dialogView.findViewById(R.id.radiogroup);
		// The check is made before the listener is attached, so it does not call setFormat; format
		// is already 0.
		radioGroup.check(R.id.radioButton1);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radioButton1) {
					setFormat(0);
				} else if (checkedId == R.id.radioButton2) {
					setFormat(1);
				} else if (checkedId == R.id.radioButton3) {
					setFormat(2);
				}
			}
		});

		builder.setView(dialogView);

		// キャンセル・登録ボタン
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendResult(Activity.RESULT_CANCELED);
			}
		}).setPositiveButton("登録", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendResult(Activity.RESULT_OK);
			}
		});

		// Lets the dialog's view take focus and so receive hardware key events.
		dialogView.setFocusableInTouchMode(true);
		dialogView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key releases are handled; presses return false so they are not consumed
				// here.
				if (event.getAction() != KeyEvent.ACTION_UP) {
					return false;
				}

				/* 数字が入力された場合 */
				if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
					appendDigit(keyCode - KeyEvent.KEYCODE_0);
					return true;
				}

				if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
					appendDigit(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
					return true;
				}

				/* [Del]が入力された場合 */
				if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
					// Back is used as a delete key here and is consumed, so it does not close the
					// dialog while this view has focus.
					deleteDigit();
					return true;
				}

				/* [Clear]が入力された場合 */
				if (keyCode == KeyEvent.KEYCODE_CLEAR) {
					resetValue();
					return true;
				}

				/* [Enter]が入力された場合 */
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
					// Unlike the dialog buttons, key input does not close the dialog by itself, so
					// it is dismissed after the result is sent.
					sendResult(Activity.RESULT_OK);
					dismiss();
					return true;
				}

				/* [Esc]が入力された場合 */
				if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
					sendResult(Activity.RESULT_CANCELED);
					dismiss();
					return true;
				}

				return false;
			}
		});

		// 作成
		return builder.create();
	}
}
