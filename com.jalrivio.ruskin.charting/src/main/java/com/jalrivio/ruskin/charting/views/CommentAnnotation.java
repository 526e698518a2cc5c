/*
 * Timestamp annotation for comment events, drawn in dark gray with the fixed label CMT returned by
 * getLabel.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.data.io.event.RuskinEvent;

import java.awt.Color;

public class CommentAnnotation extends TimeStampAnnotation {

	public CommentAnnotation(RuskinEvent event) {
		this.event = event;
		paint = Color.DARK_GRAY; 
	}

	@Override
	protected String getLabel() {
		return "CMT";
	}

}
