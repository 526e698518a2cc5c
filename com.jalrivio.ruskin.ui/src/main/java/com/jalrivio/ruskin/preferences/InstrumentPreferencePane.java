package com.jalrivio.ruskin.preferences;

import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */
public class InstrumentPreferencePane extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    public static String KEEP_INSTRUMENT_AWAKE = Messages.InstrumentPreferencePane_KEEP_INSTRUMENT_AWAKE;
    public static String TIMEOUT_LABEL =Messages.InstrumentPreferencePane_TIMEOUT_LABEL;

    private IntegerFieldEditor xmlRpcTimeoutEditor;
    private BooleanFieldEditor continuousSearchEditor;
    private BooleanFieldEditor shareInstrumentsEditor;
    private BooleanFieldEditor shareManagerEditor;

    public InstrumentPreferencePane() {
        super(GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    @Override
	public void init(IWorkbench workbench) {
    }
    /**
     * Creates the field editors. Field editors are abstractions of the common
     * GUI blocks needed to manipulate various types of preferences. Each field
     * editor knows how to save and restore itself.
     */
    @Override
	protected void createFieldEditors() {
        // SWT.NONE equals 0, which is BooleanFieldEditor's DEFAULT style. The editor loads and
        // saves this key itself.
        continuousSearchEditor = new BooleanFieldEditor(PreferenceConstants.LOCALSERVER_CONTINUOUSSEARCH, KEEP_INSTRUMENT_AWAKE, SWT.NONE, getFieldEditorParent());
        addField(continuousSearchEditor);

        // IntegerFieldEditor accepts only whole numbers in its range (0 to Integer.MAX_VALUE
        // unless changed) and marks the page invalid otherwise, which disables OK.
        xmlRpcTimeoutEditor = new IntegerFieldEditor(
                PreferenceConstants.XMLRPC_TIMEOUT,
                TIMEOUT_LABEL,
                getFieldEditorParent());
        addField(xmlRpcTimeoutEditor);
    }
    @Override
	protected void checkState() {
        // super.checkState recomputes page validity from every field editor.
        super.checkState();

        if (!isValid())
            return;
    }
}
