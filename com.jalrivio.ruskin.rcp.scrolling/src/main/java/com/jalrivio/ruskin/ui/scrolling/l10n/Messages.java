/*
 * Holds localized strings for the scrolling view, filled once from a properties bundle when the
 * class loads.
 */
package com.jalrivio.ruskin.ui.scrolling.l10n;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle that NLS loads, choosing the locale-specific variant.
     */
    private static final String BUNDLE_NAME = "com.jalrivio.ruskin.ui.scrolling.l10n.messages"; //$NON-NLS-1$

    /**
     * NLS assigns each field by reflection from the bundle key of the same name, so renaming a
     * field requires renaming its key.
     */
    public static String ScrollView_ENABLE_CURSOR_TOOL_TIP;
    public static String ScrollView_ENABLE_PAN_TOOL_TIP;
    public static String ScrollView_ENABLE_ZOOM_TOOL_TIP;
    public static String ScrollView_H_ZOOM_IN_TOOL_TIP;
    public static String ScrollView_H_ZOOM_OUT_TOOL_TIP;
    public static String ScrollView_RESET_ZOOM_TOOL_TIP;
    public static String ScrollView_UNDO_ZOOM_TOOL_TIP;
    public static String ScrollView_V_ZOOM_IN_TOOL_TIP;
    public static String ScrollView_V_ZOOM_OUT_TOOL_TIP;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The class only holds static fields, so it is never instantiated.
     */
    private Messages() {
    }
}
