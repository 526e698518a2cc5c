/*
 * Lets the user open a firmware image, edit the release notes it carries with a live HTML preview,
 * and write the result to a new file. Choosing a file with the select button builds an L2Firmware
 * from that path. That object is shared by the editor's modify listener and the save handler. Each
 * edit copies the editor text into the object and re-renders the preview, so the object holds what
 * will be saved. Saving stays disabled until a load yields a firmware object with a non-empty
 * path.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.update.L2Firmware;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditFirmwareReleaseNotesDialog extends TitleAreaDialog {

    /**
     * Holds the FW_IMAGE_FILES_DIR preference, the last firmware folder chosen; it seeds the file
     * chooser, and its key is also passed to the save dialog.
     */
    private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    private Logger debugLogger = Log4JLogger.getClientLogger();

    private static final int INITIAL_WIDTH = 480, INITIAL_HEIGHT = 600;
    /**
     * Starts as an empty L2Firmware so the modify listener has a target before any file is loaded;
     * it is replaced only when a load succeeds.
     */
    private L2Firmware releaseNotes = new L2Firmware();
    private Text fileText;
    private Button selectFileButton;
    private Text releaseNotesText;
    private Browser releaseNotesPreview;
    private Button cancelButton;
    private Button saveButton;

    public EditFirmwareReleaseNotesDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createContents(Composite parent) {
        // The title area exists only after super builds the contents, so the shell text and title
        // are set afterwards.
        Control control = super.createContents(parent);
        getShell().setText("Edit firmware release notes");
        setTitle("Edit the release notes stored within a firmware image.");
        return control;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Save As uses OK_ID, so pressing it runs okPressed; it starts disabled, and the file
        // chooser's handler enables it once a firmware path is known.
        saveButton = createButton(parent, IDialogConstants.OK_ID, "Save As...", true);
        cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
        saveButton.setEnabled(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));
        createSelectFileArea(area);
        createEditArea(area);
        return area;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(INITIAL_WIDTH, INITIAL_HEIGHT);
    }

    private void createSelectFileArea(Composite area) {
        Group fileSelectionGroup = new Group(area, SWT.NONE);
        fileSelectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        fileSelectionGroup.setLayout(new GridLayout(1, false));
        fileSelectionGroup.setText("Specify the location of the firmware image");

        fileText = new Text(fileSelectionGroup, SWT.BORDER | SWT.READ_ONLY | SWT.LEFT);
        fileText.setEditable(false);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        fileText.setLayoutData(gd);

        Composite buttons = new Composite(fileSelectionGroup, SWT.NONE);
        buttons.setLayout(new GridLayout(1, false));
        selectFileButton = new Button(buttons, SWT.PUSH);
        selectFileButton.setText("Select file...");
        setButtonLayoutData(selectFileButton);
        selectFileButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                FileDialog fileChooser = new FileDialog(Display.getCurrent().getActiveShell());
                fileChooser.setText("Select firmware image");
                // The filter names and extensions are matched by position: text files first, then
                // firmware images.
                fileChooser.setFilterNames(new String[] { RBRFileTypeID.TXT.getFilterLabel(), RBRFileTypeID.RBRFW.getFilterLabel() });
                fileChooser.setFilterExtensions(new String[] {
                        "*." + RBRFileTypeID.TXT.getExtension(), "*." + RBRFileTypeID.RBRFW.getExtension() });
                // Opens in the folder remembered from the last confirmed choice.
                fileChooser.setFilterPath(store.getString("FW_IMAGE_FILES_DIR"));
                String path = fileChooser.open();
                if (path != null) {
                    // Only a confirmed choice updates the remembered folder.
                    store.setValue("FW_IMAGE_FILES_DIR", fileChooser.getFilterPath());
                    try {
                        // If the constructor throws, releaseNotes keeps its previous object, so
                        // the editor and the save button still reflect the last good load.
                        releaseNotes = new L2Firmware(path);
                        fileText.setText(path);
                        setErrorMessage(null);
                        // With text already in the editor, answering No copies that text into the
                        // new firmware, so the next step writes the user's own text back instead
                        // of the image's notes.
                        if (!releaseNotesText.getText().equals("")) {
                            MessageBox mbox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                            mbox.setMessage("Would you like to replace the current text in the release notes editor with that from "
                                    + "the firmware image?");
                            if (mbox.open() == SWT.NO) {
                                releaseNotes.setNotes(releaseNotesText.getText());
                            }
                        }
                        // Setting the text fires the modify listener, which stores the notes in
                        // releaseNotes again and refreshes the preview.
                        releaseNotesText.setText(releaseNotes.getNotes());
                        setMessage("Loaded " + path + ".");
                    } catch (Exception e) {
                        setErrorMessage("Error loading firmware!");
                        debugLogger.error("Error loading firmware: " + e.getMessage());
                    }
                } else {
                    // A null path means the chooser was dismissed; the current firmware stays
                    // loaded.
                    setErrorMessage("Firmware image not found!");
                }
                // Re-evaluated after every outcome, including a failed load or a dismissed
                // chooser, from the path of whichever firmware object is current.
                saveButton.setEnabled((releaseNotes.getPath() == null || releaseNotes.getPath().length() <= 0) ? false : true);
            }
        });
    }

    private void createEditArea(Composite area) {
        Group editGroup = new Group(area, SWT.NONE);
        editGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        editGroup.setLayout(new GridLayout(1, false));
        editGroup.setText("Edit release notes");

        new Label(editGroup, SWT.NONE).setText("Release notes:");
        releaseNotesText = new Text(editGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.LEFT);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        releaseNotesText.setLayoutData(gd);
        new Label(editGroup, SWT.NONE).setText("Preview:");
        releaseNotesPreview = new Browser(editGroup, SWT.BORDER);
        GridData gd2 = new GridData(GridData.FILL_BOTH);
        gd2.grabExcessHorizontalSpace = true;
        gd2.grabExcessVerticalSpace = true;
        releaseNotesPreview.setLayoutData(gd2);
        // Keeps releaseNotes in step with the editor, so store() in okPressed writes the edited
        // text; the preview shows the notes converted by getNotesAsHtml.
        releaseNotesText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                releaseNotes.setNotes(releaseNotesText.getText());
                releaseNotesPreview.setText(releaseNotes.getNotesAsHtml());
            }
        });
    }

    /**
     * Overrides OK without calling super, so the dialog stays open after a save and the user can
     * save again or load another image.
     */
    @Override
    public void okPressed() {
        try {
            // The default name is the loaded path between the last separator and the last '.', e.g.
            // "/fw/l2.rbrfw" gives "l2".
            String loaded = fileText.getText();
            String name = loaded.substring(Math.max(loaded.lastIndexOf('/'), loaded.lastIndexOf('\\')) + 1);
            int dot = name.lastIndexOf('.');
            String savePath = FileUtilities.saveAsDialog(Display.getCurrent(), RBRFileTypeID.RBRFW,
                    dot < 0 ? name : name.substring(0, dot), "FW_IMAGE_FILES_DIR");
            // A null result ends without writing anything.
            if (savePath == null) {
                return;
            }
            // The path is changed before store(), so the write goes to the chosen file rather than
            // the one the firmware was loaded from.
            releaseNotes.setPath(savePath);
            releaseNotes.store();
            setMessage("Saved as " + savePath + ".");
        } catch (IOException e) {
            // A write failure is logged and shown in the title area, and the dialog remains open.
            debugLogger.error("Error writing firmware! " + e.getMessage());
            setErrorMessage("Error saving firmware!");
        }
    }

}
