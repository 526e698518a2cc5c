/*
 * Shared SWT colour values; each field is an RGB triple, not an allocated Color resource.
 */
package com.jalrivio.ruskin.common.utils;

import org.eclipse.swt.graphics.RGB;

public class RGBConstants {

    public static final RGB ORANGE = new RGB(0xFF, 0x7F, 0x00);
    public static final RGB AMBER = new RGB(0xFF, 0x85, 0x00);
    
    public static final RGB CUSTOM_GRAY = new RGB(226, 233, 216);
}
