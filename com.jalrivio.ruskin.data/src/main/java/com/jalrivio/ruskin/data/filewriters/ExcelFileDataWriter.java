package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.l10n.Messages;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Writes the dataset as an Excel (.xls) worksheet: a header row with the channel names, then one
 * row per sample with its time and the value of every measured and derived channel. A worksheet
 * holds at most 65536 rows; the samples beyond that are left out and the user is told.
 */
public class ExcelFileDataWriter extends AbstractRBRFileDataWriter {

	/** Samples that fit below the header row */
	static final int MAX_SAMPLES = SpreadsheetVersion.EXCEL97.getMaxRows() - 1;

	public ExcelFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
	}

	@Override
	public void writeData() throws IOException {
		// The FileWriter behind this writer holds nothing, so it is closed before anything can
		// fail; the workbook is written in its place.
		close();
		debugLogger.info("Starting write...");
		fireIOProgress(IOProgressEventType.WRITING_HEADER);
		List<IRuskinChannel> channels = new ArrayList<IRuskinChannel>();
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++)
			channels.add(dataset.getMeasuredChannel(i));
		for (int i = 0; i < dataset.getDerivedChannelCount(); i++)
			channels.add(dataset.getDerivedChannel(i));

		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(dataset.getLoggerModel() + " " + dataset.getLoggerSerial()));
		CellStyle dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss.000"));
		Row header = sheet.createRow(0);
		header.createCell(0).setCellValue("Date & Time");
		for (int c = 0; c < channels.size(); c++)
			header.createCell(c + 1).setCellValue(channels.get(c).getType().getShortName() + " (" + channels.get(c).getType().getUnit() + ")");

		// Rows follow channel 0's samples; a sample without a value there gets no row, as in the
		// other exports.
		fireIOProgress(IOProgressEventType.WRITING_DATA);
		IRuskinChannel timeChannel = dataset.getMeasuredChannel(0);
		int nSamples = timeChannel.getItemCount();
		int increment = nSamples > 100 ? nSamples / 100 : 1;
		int rowNumber = 0;
		for (int i = 0; i < nSamples && rowNumber < MAX_SAMPLES; i++) {
			if ((i % increment) == 0)
				fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			if (timeChannel.getY(i) == null)
				continue;
			Row row = sheet.createRow(++rowNumber);
			row.createCell(0).setCellValue(LocalDateTime.ofInstant(Instant.ofEpochMilli(timeChannel.getX(i).longValue()),
					dataset.getNormalizedTimeZone().toZoneId()));
			row.getCell(0).setCellStyle(dateStyle);
			for (int c = 0; c < channels.size(); c++) {
				Number value = channels.get(c).getY(i);
				if (value != null)
					row.createCell(c + 1).setCellValue(value.doubleValue());
			}
		}
		sheet.setColumnWidth(0, 24 * 256);

		try (OutputStream out = new FileOutputStream(filename)) {
			workbook.write(out);
		}
		workbook.close();
		if (nSamples > MAX_SAMPLES)
			warnLimitExceeded(nSamples);
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);
		debugLogger.info("XLS file written to: " + filename);
	}

	private void warnLimitExceeded(int nSamples) {
		final String message = Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART1 + " " + nSamples + " "
				+ Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART2 + " " + MAX_SAMPLES + " "
				+ Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART3 + " " + filename + " "
				+ Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART4;
		debugLogger.warn(message);
		if (PlatformUI.isWorkbenchRunning()) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openWarning(display.getActiveShell(), Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_TITLE, message);
				}
			});
		}
	}
}
