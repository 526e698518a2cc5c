/*
 * Creates two fonts lazily, registers them in the JFace font registry under private keys and
 * caches them in static fields, so each getter builds its font on its first call and returns the
 * cached instance afterwards.
 */
package com.jalrivio.ruskin.common.utils;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class FontConstants
{
	
	public static final String UNICODE = "Lucida Sans Unicode";
	private static final String DEFAULT_UNICODE_FONT = "UNICODE_FONT";
	private static final String DEFAULT_LARGE_FONT = "DEFAULT_LARGE_FONT";
	   
    private static Font defaultUnicodeFont = null;
    private static Font defaultLargeFont = null;

	public static Font getDefaultUnicodeFont()
	{
	       if (defaultUnicodeFont == null)
	       {
	           // Uses the first FontData of the JFace default font; the Unicode font takes only
	           // its height, with the UNICODE face and normal style.
	           FontData defaultFont = JFaceResources.getDefaultFont().getFontData()[0];
	           FontData fd = new FontData(UNICODE, defaultFont.getHeight(), SWT.NORMAL);
	           FontData[] arrayNoSame = {fd};
	           JFaceResources.getFontRegistry().put(DEFAULT_UNICODE_FONT, arrayNoSame);
	           defaultUnicodeFont = JFaceResources.getFontRegistry().get(DEFAULT_UNICODE_FONT);
	       }
	       return defaultUnicodeFont;
	}	
	
	public static Font getDefaultLargeFont()
	{
	       if (defaultLargeFont == null)
	       {
	           FontData defaultFont = JFaceResources.getDefaultFont().getFontData()[0];
	           // Keeps the default font's name and style but is two points taller, so a 9-point
	           // default yields an 11-point large font.
	           FontData fd = new FontData(defaultFont.getName(), defaultFont.getHeight()+2, defaultFont.getStyle());
	           FontData[] arrayNoSame = {fd};
	           JFaceResources.getFontRegistry().put(DEFAULT_LARGE_FONT, arrayNoSame);
	           defaultLargeFont = JFaceResources.getFontRegistry().get(DEFAULT_LARGE_FONT);
	       }
	       return defaultLargeFont;
	}
}
