/*
 * Stand-in (stubs/cdatetime) for org.eclipse.nebula.widgets.cdatetime.CDateTime, which no registry
 * serves. Written from the calls of the sampling, download and configuration pages of
 * com.jalrivio.ruskin.ui and com.jalrivio.ruskin.ui.editors: a duration field with a pattern,
 * bounds and an increment.
 */
package org.eclipse.nebula.widgets.cdatetime;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.joda.time.Duration;

/**
 * A field that shows and edits a duration as the pattern says ("hh:mm:ss", "hh:mm"; the first field
 * holds the whole count of its unit, so 26 hours show as 26:00:00). The user types a value and
 * confirms with Enter or by leaving the field, or steps it with the arrow keys by the increment; the
 * value is kept between the minimum and maximum and reported to the selection and modify listeners.
 * Values set by the program are shown as given and reported to no one.
 */
public class CDateTime extends Composite {

	private final Text text;
	private String pattern = "hh:mm:ss"; //$NON-NLS-1$
	private String nullText = ""; //$NON-NLS-1$
	private Duration selection;
	private Duration minimum;
	private Duration maximum;
	private Duration increment = new Duration(1000L);
	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
	private final List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();

	/**
	 * The style bits of the field are not told apart: every field is a bordered single-line text.
	 */
	public CDateTime(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, SWT.SINGLE | SWT.BORDER);
		text.addListener(SWT.KeyDown, e -> {
			if (!text.getEditable()) {
				return;
			}
			if (e.keyCode == SWT.ARROW_UP) {
				change(plus(selection, increment.getMillis()));
			} else if (e.keyCode == SWT.ARROW_DOWN) {
				change(plus(selection, -increment.getMillis()));
			} else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				commit();
			}
		});
		text.addListener(SWT.FocusOut, e -> commit());
		show();
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
		show();
	}

	public void setNullText(String nullText) {
		this.nullText = nullText;
		show();
	}

	public void setSelection(Duration selection) {
		this.selection = selection;
		show();
	}

	/** The duration shown, or null when none is. */
	public Duration getSelection() {
		return selection;
	}

	/** The duration shown in milliseconds (0 when none is). */
	public long getTimeInMillis() {
		return selection == null ? 0L : selection.getMillis();
	}

	public void setMinimumDuration(Duration minimum) {
		this.minimum = minimum;
	}

	public void setMaximumDuration(Duration maximum) {
		this.maximum = maximum;
	}

	/** The step of the arrow keys. */
	public void setIncrement(Duration increment) {
		this.increment = increment;
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		text.setBackground(color);
	}

	@Override
	public void setToolTipText(String string) {
		super.setToolTipText(string);
		text.setToolTipText(string);
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	/** Takes the typed text; text that does not fit the pattern is replaced by the current value. */
	private void commit() {
		Duration typed = parse(text.getText());
		if (typed == null) {
			show();
		} else {
			change(typed);
		}
	}

	/** Sets a value the user chose, kept within the bounds, and tells the listeners if it changed. */
	private void change(Duration value) {
		if (minimum != null && value.isShorterThan(minimum)) {
			value = minimum;
		}
		if (maximum != null && value.isLongerThan(maximum)) {
			value = maximum;
		}
		boolean changed = selection == null || selection.getMillis() != value.getMillis();
		selection = value;
		show();
		if (changed) {
			Event event = new Event();
			event.widget = this;
			event.display = getDisplay();
			event.time = (int) System.currentTimeMillis();
			for (SelectionListener listener : new ArrayList<SelectionListener>(selectionListeners)) {
				listener.widgetSelected(new SelectionEvent(event));
			}
			for (ModifyListener listener : new ArrayList<ModifyListener>(modifyListeners)) {
				listener.modifyText(new ModifyEvent(event));
			}
		}
	}

	private static Duration plus(Duration d, long millis) {
		long base = d == null ? 0L : d.getMillis();
		return new Duration(Math.max(0L, base + millis));
	}

	private void show() {
		if (!text.isDisposed()) {
			text.setText(selection == null ? nullText : format(selection, pattern));
		}
	}

	/** The seconds in one unit of each field of the pattern. */
	private static long[] units(String pattern) {
		String[] fields = pattern.split(":");
		long[] units = new long[fields.length];
		for (int i = 0; i < fields.length; i++) {
			char c = fields[i].isEmpty() ? 's' : Character.toLowerCase(fields[i].charAt(0));
			units[i] = c == 'h' ? 3600L : c == 'm' ? 60L : 1L;
		}
		return units;
	}

	/** The duration as the pattern shows it: 3723 s as "hh:mm:ss" is "01:02:03", as "hh:mm" "01:02". */
	static String format(Duration d, String pattern) {
		long seconds = d.getMillis() / 1000L;
		long[] units = units(pattern);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < units.length; i++) {
			long value = i == 0 ? seconds / units[i] : (seconds % units[i - 1]) / units[i];
			if (i > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02d", value)); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/** The duration that a text written in the pattern stands for, or null if it does not fit. */
	static Duration parse(String s, String pattern) {
		String[] parts = s.trim().split(":");
		long[] units = units(pattern);
		if (parts.length != units.length) {
			return null;
		}
		long seconds = 0;
		try {
			for (int i = 0; i < units.length; i++) {
				long value = Long.parseLong(parts[i].trim());
				if (value < 0) {
					return null;
				}
				seconds += value * units[i];
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new Duration(seconds * 1000L);
	}

	private Duration parse(String s) {
		return parse(s, pattern);
	}
}
