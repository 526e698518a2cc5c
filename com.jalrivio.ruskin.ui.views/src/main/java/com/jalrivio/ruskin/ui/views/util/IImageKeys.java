/*
 * Plug-in-relative paths of icon files, used both as image registry keys and as the resource paths
 * that Activator loads.
 */
package com.jalrivio.ruskin.ui.views.util;

/**
 * Activator.initializeImageRegistry registers each constant under its own value, so a new key must
 * also be added there or it stays absent from the registry.
 */
public interface IImageKeys {
	/* Navigator nodes */
	public static final String BG = "icons/navigator/bg.png"; //$NON-NLS-1$
	public static final String TCAL = "icons/navigator/tcal.png"; //$NON-NLS-1$
	public static final String CCAL = "icons/navigator/ccal.png"; //$NON-NLS-1$
	public static final String DATABASES = "icons/navigator/databases.png"; //$NON-NLS-1$
	public static final String DATASETS = "icons/navigator/datasets.png"; //$NON-NLS-1$
	public static final String BUILD_EXEC = "icons/navigator/build_exec.gif"; //$NON-NLS-1$
	public static final String LOCAL_INSTRUMENT = "icons/navigator/localinstrument.png"; //$NON-NLS-1$
	public static final String REMOTE_INSTRUMENT = "icons/navigator/remoteinstrument.png"; //$NON-NLS-1$
	public static final String MLM = "icons/navigator/mlm.png"; //$NON-NLS-1$
	public static final String EMPTY = "icons/navigator/nothing.png"; //$NON-NLS-1$
	/**
	 * BACKGROUND has the same value as BG, so both names resolve to one registry key.
	 */
	public static final String BACKGROUND = "icons/navigator/bg.png";
	public static final String PRIVATE = "icons/navigator/private.png";
	public static final String PUBLIC = "icons/navigator/public.png";

	/**
	 * The constant names and the file names differ here; lookups use the path values, not the
	 * names.
	 */
	public static final String BATTERY = "icons/navigator/leftToSleep.png";
	public static final String AC = "icons/navigator/keepAwake_sun.png";
	
	public static final String STREAMING_ENABLED = "icons/navigator/streaming_enabled.png";
	public static final String STREAMING_STOPPED = "icons/navigator/streaming_stopped.png";
	
	public static final String SLEEPING = "icons/navigator/zzz.png";
	
	//streaming icons
	public static final String SA9 = "icons/navigator/streaming/arrows09.png"; //$NON-NLS-1$
	/**
	 * These keys point into the streaming subfolder rather than directly into icons/navigator.
	 */
	public static final String SD9 = "icons/navigator/streaming/arrowsEnabled09.png"; //$NON-NLS-1$
	public static final String SD15 = "icons/navigator/streaming/arrowsEnabled15.png"; //$NON-NLS-1$
}
