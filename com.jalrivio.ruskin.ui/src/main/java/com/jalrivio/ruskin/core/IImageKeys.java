/*
 * Holds resource paths for images, here the instrument icon.
 */
package com.jalrivio.ruskin.core;

public interface IImageKeys {
	
	public static final String INSTRUMENT = "icons/tr_1050_hand.gif"; //$NON-NLS-1$

	
}
