/*
 * Filters and tracks a numeric text box on the instrument factory page. verifyText filters each
 * keystroke, while modifyText marks the shared factory model dirty and asks the page to refresh
 * its store button after any change.
 */
package com.jalrivio.ruskin.ui.factory.listeners;

import com.jalrivio.ruskin.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.ui.factory.pages.InstrumentFactoryPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class InstrumentFactoryPageTextBoxListener implements ModifyListener, VerifyListener
{
	InstrumentFactoryPage factoryPage;
	ClientFactoryModel cfm;

	public InstrumentFactoryPageTextBoxListener(final InstrumentFactoryPage factoryPage, final ClientFactoryModel cfm)
	{
		this.factoryPage = factoryPage;
		this.cfm = cfm;
	}

	@Override
	public void modifyText(final ModifyEvent event)
	{
		this.cfm.setDirty(true);
		this.factoryPage.UpdateStoreButton();

	}

	@Override
	public void verifyText(final VerifyEvent e)
	{
		((Text) e.widget).removeModifyListener(this);

		// Keys start out rejected, and each check below can override the ones before it. A digit
		// passes unless the box already holds six or more characters with nothing selected; e.g.
		// typing into "123456" is refused but replacing a selection is not. Backspace and delete
		// are always let through.
		e.doit = false;

		final char ch = e.character;
		final String str = ((Text) e.widget).getText();

		if (Character.isDigit(ch))
		{
			e.doit = true;
		}

		final String sel = ((Text) e.widget).getSelectionText();
		if ((str.length() >= 6) && (sel.length() == 0))
		{
			e.doit = false;
		}

		if (ch == SWT.BS)
		{
			e.doit = true;
		}

		if ((ch == SWT.BS) || (ch == SWT.DEL))
		{
			e.doit = true;
		}

		if (!str.contains(".") && (ch == '.'))
		{
			e.doit = false;
		}

		((Text) e.widget).addModifyListener(this);
	}
}
