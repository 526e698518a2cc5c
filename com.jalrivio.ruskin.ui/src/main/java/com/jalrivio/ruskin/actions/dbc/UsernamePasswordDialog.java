/*
 * JFace dialog that edits four connection values for DBCConnectAction: user name, password, host
 * and port. The constructor seeds the public fields, createDialogArea copies them into text
 * widgets, and okPressed copies the widgets back, so the caller reads the public fields after open
 * returns OK.
 */
package com.jalrivio.ruskin.actions.dbc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class UsernamePasswordDialog extends Dialog {
    private Text usernameField;

    private Text passwordField;

    private Text hostField;

    private Text portField;

    private String title;

    /**
     * Public so the caller can read the entered values after the dialog closes; they hold the
     * initial values until OK is pressed.
     */
    public String username;

    public String password;

    public String host;

    public Integer port;

    /**
     * UsernamePasswordDialog constructor
     *
     * @param parentShell
     *            the parent shell, or <code>null</code> to create a top-level shell
     * @param dialogTitle
     *            the dialog title
     * @param username
     *            the initial user name
     * @param password
     *            the initial password
     * @param host
     *            the initial host
     * @param port
     *            the initial port
     */
    public UsernamePasswordDialog(Shell parentShell, String dialogTitle, String username, String password, String host, Integer port) {
        super(parentShell);
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.title = dialogTitle;
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    protected Control createDialogArea(Composite parent) {
        // The base dialog area uses a GridLayout; setting two columns puts each right-aligned
        // label beside its full-width text field, one row per value.
        Composite composite = (Composite) super.createDialogArea(parent);
        ((GridLayout) composite.getLayout()).numColumns = 2;

        // user name
        Label label = new Label(composite, SWT.RIGHT);
        label.setText("Username: ");

        this.usernameField = new Text(composite, SWT.SINGLE);
        usernameField.setText(username);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        usernameField.setLayoutData(data);

        // password
        label = new Label(composite, SWT.RIGHT);
        label.setText("Password: ");
        this.passwordField = new Text(composite, SWT.PASSWORD | SWT.SINGLE);
        passwordField.setText(password);
        data = new GridData(GridData.FILL_HORIZONTAL);
        passwordField.setLayoutData(data);

        // host
        label = new Label(composite, SWT.RIGHT);
        label.setText("Host: ");
        this.hostField = new Text(composite, SWT.SINGLE);
        hostField.setText(host);
        data = new GridData(GridData.FILL_HORIZONTAL);
        hostField.setLayoutData(data);

        // port
        label = new Label(composite, SWT.RIGHT);
        label.setText("Port: ");
        this.portField = new Text(composite, SWT.SINGLE);
        // The port is unboxed here, so a null port from the constructor throws a
        // NullPointerException when the area is built.
        portField.setText(Integer.toString(port));
        data = new GridData(GridData.FILL_HORIZONTAL);
        portField.setLayoutData(data);

        return composite;
    }

    protected void okPressed() {
        username = this.usernameField.getText();
        host = this.hostField.getText();
        password = this.passwordField.getText();
        // The three strings are copied before the port is parsed; text that is not a decimal
        // integer, such as "22a", makes parseInt throw a NumberFormatException, so setReturnCode
        // and close are not reached and those three fields are already overwritten.
        this.port = Integer.parseInt(this.portField.getText());
        setReturnCode(OK);
        close();
    }

}
