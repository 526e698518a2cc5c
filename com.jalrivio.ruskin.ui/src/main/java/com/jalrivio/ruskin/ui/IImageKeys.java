/*
 * Holds relative paths of the icons shown for battery and memory levels.
 */
package com.jalrivio.ruskin.ui;

public interface IImageKeys {
	/**
	 * バッテリ残量表示用アイコン
	 */
	public static final String BATTERY = "icons/duracell.png"; //$NON-NLS-1$
	
	/**
	 * メモリ残量表示用アイコン
	 */
	public static final String MEMORY_CHIP = "icons/hardware_chip_16.png"; //$NON-NLS-1$
	
}
