/*
 * Drives Help > Send feedback through its dialog, then checks the result in the CRM through its
 * enterprise SOAP API. One test only reads which user type is selected when the dialog opens. The
 * other fills the general user's fields, submits, and reads the case number from the confirmation.
 * It then queries the CRM for the case by its unique subject and for the case's attachment.
 */
package com.jalrivio.ruskin.uitests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.uitests.rcp.Menus;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.sobject.Attachment;
import com.sforce.soap.enterprise.sobject.Case;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectorConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Help > Send feedback: a general user's feedback becomes a support case, with the logs, in the CRM (its stand-in here). */
class UserFeedbackTest {

	/**
	 * Collects Text widgets depth first in child order, so list positions follow the order the
	 * dialog lays its fields out in.
	 */
	private static void texts(Control control, List<Text> found) {
		if (control instanceof Text text)
			found.add(text);
		else if (control instanceof Composite composite)
			for (Control child : composite.getChildren())
				texts(child, found);
	}

	/** Without an employee's sign-in the dialog opens as the general user's, so Submit goes to support. */
	@Test
	void generalUserIsChosenWithoutAnEmployeeSignIn() throws Exception {
		Menus.choose("Help", "Send feedback");
		Shell dialog = Menus.dialog("Feedback");
		boolean user = UI.sync(() -> UI.find(dialog, Button.class, b -> b.getText().equals("General user")).getSelection());
		Menus.press(dialog, "Cancel");
		// The dialog is closed before the assertion, so a failure does not leave it open for later
		// tests.
		UI.waitFor("the feedback dialog to close", dialog::isDisposed);
		assertTrue(user);
	}

	@Test
	void feedbackBecomesASupportCaseWithTheLogs() throws Exception {
		// nanoTime makes the subject unique, so the query below finds exactly this case.
		String summary = "Feedback test " + System.nanoTime();
		Menus.choose("Help", "Send feedback");
		Shell dialog = Menus.dialog("Feedback");
		UI.sync(() -> {
			Button user = UI.find(dialog, Button.class, b -> b.getText().equals("General user"));
			user.setSelection(true);
			// setSelection fires no event, so UI.select lets the dialog react to the general user
			// being chosen.
			UI.select(user);
			List<Text> fields = new ArrayList<>();
			texts(dialog, fields);
			// name, email, then (employees) user name and password, summary, description
			fields.get(0).setText("A User");
			fields.get(1).setText("user@example.com");
			// Positions 2 and 3 are left empty: they are the employees' fields.
			fields.get(4).setText(summary);
			fields.get(5).setText("The plot did not open.");
			return null;
		});
		Menus.press(dialog, "Submit");
		Shell done = Menus.dialog("Submitted");
		String message = UI.sync(() -> UI.find(done, Label.class, l -> l.getText().startsWith("Your feedback has been recorded as")).getText());
		Menus.press(done, "OK");

		EnterpriseConnection crm = new EnterpriseConnection(new ConnectorConfig());
		SObject[] cases = crm.query("SELECT Subject FROM Case WHERE Subject = '" + summary + "'").getRecords();
		// Exactly one case may carry this subject.
		assertEquals(1, cases.length);
		Case c = (Case) cases[0];
		assertEquals(List.of("Support", "A User", "user@example.com"), List.of(c.getType(), c.getSuppliedName(), c.getSuppliedEmail()));
		assertTrue(c.getDescription().startsWith("The plot did not open."), c.getDescription());
		// Integer.valueOf drops leading zeros, so e.g. a case number 00001234 must appear in the
		// message as " 1234.".
		assertTrue(message.contains(" " + Integer.valueOf(c.getCaseNumber()) + "."), message);
		// The case must have a single attachment, named logs.zip.
		assertEquals(List.of("logs.zip"), Arrays.stream(crm.query("SELECT Name FROM Attachment WHERE ParentId = '" + c.getId() + "'").getRecords())
				.map(a -> ((Attachment) a).getName()).toList());
	}
}
