/*
 * Builds a printable PDF record of a logger's factory configuration with the iText (com.lowagie)
 * API. The document is letter size. create opens it with a footer and adds, in order: a logo, a
 * title, a product line, a per-channel table, a side-by-side parameters and capabilities table, a
 * Paros configuration table for each pressure-paro channel type, and a dated operator line. The
 * private helpers each build a PdfPTable from the description passed in and return it, and only
 * create adds content to the document. Any iText or I/O error is logged and turned into a false
 * result.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.joda.time.LocalDateTime;

public class L2FactoryCapabilitiesCertificate
{
	/**
	 * Font instances are shared by every table this object builds; the red and green variants
	 * colour the Denied and Allowed states in the capabilities table.
	 */
	private final Font HELVETICA_12_NORMAL = new Font(Font.HELVETICA, 12, Font.NORMAL);
	private final Font HELVETICA_12_NORMAL_RED = new Font(Font.HELVETICA, 12, Font.NORMAL, Color.RED);
	private final Font HELVETICA_12_NORMAL_GREEN = new Font(Font.HELVETICA, 12, Font.NORMAL, Color.GREEN);
	private final Font HELVETICA_12_BOLD = new Font(Font.HELVETICA, 12, Font.BOLD);
	private final Font HELVETICA_20_BOLD = new Font(Font.HELVETICA, 20, Font.BOLD);

	private static final String TITLE = "Personality Record";
	private static final String FOOTER = "Example Instruments Ltd., 1 Sample Street, Unit 1, Exampletown | (555) 010-0100 | www.instruments.example";
	
	private static final String INDEX_TITLE = "Index";
	private static final String TYPE_TITLE = "Type";
	private static final String NAME_TITLE = "Name";
	private static final String ADDRESS_TITLE = "Address";
	private static final String LATENCY_TITLE = "Latency";
	private static final String CONVERSION_TITLE = "Read";
	
	/**
	 * Status words written into the capabilities table; each is paired with the red or green font.
	 */
	private static final String FACTORY_ALLOW = "Allowed";
	private static final String FACTORY_DENY = "Denied";
	
	/**
	 * Set by create when the writer binds the document to the output file; no other method in this
	 * class reads it.
	 */
	PdfWriter docWriter;
	
	
	/**
	 * Returns true once the document is closed after all content is added. A DocumentException or
	 * IOException is logged by message only, the document is closed, and false is returned. Other
	 * runtime exceptions, such as a null description or short channel arrays, are not caught and
	 * propagate to the caller. The page margins are 10 points on every side.
	 */
	public Boolean create(String certificatePath,L2FactoryDescription factoryDescription,L2ParosFactoryDescription parosFactoryDescription)
	{
		Logger clientLogger = Log4JLogger.getClientLogger();

		Document document = new Document(PageSize.LETTER, 10, 10, 10, 10);
		try
		{
			// Opening the FileOutputStream here means an unwritable path fails with an
			// IOException, which is handled by the second catch and returns false.
			docWriter = PdfWriter.getInstance(document, new FileOutputStream(certificatePath));

			// The boolean false means the footer carries no page number. The footer is registered
			// before open so that it applies from the first page onward.
			HeaderFooter footer = new HeaderFooter(new Phrase(FOOTER),false);
			footer.setAlignment(Element.ALIGN_CENTER);
			footer.hasBorder(0);
			footer.setBorder(0);
			document.setFooter(footer);
			document.open();
	
			// The logo is resolved inside the plug-in bundle by FileLocator rather than from the
			// working directory.
			Image img = Image.getInstance(FileLocator.find(Activator.getDefault().getBundle(), new Path("/icons/RBR_logo.png"), Collections.EMPTY_MAP));
			img.scalePercent(15);
			// scalePercent(15) draws the logo at 15% of its natural size. UNDERLYING lets the
			// title that follows overlap the logo's vertical space instead of starting below it.
			img.setAlignment(Image.UNDERLYING);
			img.setIndentationLeft(10);
	
			Paragraph title = new Paragraph(TITLE, HELVETICA_20_BOLD);
			title.setAlignment(Element.ALIGN_CENTER);
			title.setSpacingAfter(5);
	
			document.add(img);
			document.add(title);
	
	
			// Joins model, firmware, serial and Ruskin version with spaces; for example, values A,
			// 1, 7 and 2 give "A 1 7 (Ruskin 2)".
			String productName = factoryDescription.getModel()+" "+factoryDescription.getFirmwareVersion()+" "+factoryDescription.getSerialID()+" (Ruskin " + factoryDescription.getRuskinVersion() + ")";
			Paragraph subTitle = new Paragraph(productName, HELVETICA_12_BOLD);
			subTitle.setAlignment(Element.ALIGN_CENTER);
			subTitle.setSpacingAfter(10);
	
			document.add(subTitle);
			
			PdfPTable table = createChannelTable(factoryDescription);
			table.setSpacingBefore(30);
			table.setSpacingAfter(30);
	
			document.add(table);
	
			PdfPTable detailTable = createDetailsTable(factoryDescription);
	
			document.add(detailTable);
			
			// The Paros table is added once for each channel whose type equals the pressure-paro
			// key. No matching channel means no table, and two matching channels print it twice.
			for (String type : factoryDescription.getChannelTypes()) {
				if (type.equals(L2ChannelKeyEnum.PRESSURE_PARO.getKey())) {
					PdfPTable parosTable = createParosDetailsTable(parosFactoryDescription);
					parosTable.setSpacingBefore(30);
					parosTable.setSpacingAfter(30);
			
					document.add(parosTable);
				}
			}
			
			LocalDateTime date = new LocalDateTime();
			// Fields are joined as day/month/year with no zero padding, so single-digit days and
			// months print as one digit.
			String dateString = date.getDayOfMonth()+"/"+date.getMonthOfYear()+"/"+date.getYear();
			
			String operatorName = "Operator: _________________________________________";
			// The date follows the underscores directly. After a CRLF comes the operating-system
			// login name taken from the user.name property.
			operatorName += dateString+"\r\n"+System.getProperty("user.name");
			final Paragraph operatorString = new Paragraph(operatorName, HELVETICA_12_BOLD);
			operatorString.setAlignment(Element.ALIGN_CENTER);
			// Keeping the paragraph together stops the signature line and the user name from being
			// split across two pages.
			operatorString.setKeepTogether(true);
			operatorString.setSpacingBefore(10);
			operatorString.setSpacingAfter(10);
			
			document.add(operatorString);
			
		} catch (DocumentException de)
		{
			clientLogger.error(de.getMessage());
			
			document.close();
			return false;
		} catch (IOException ioe)
		{
			clientLogger.error(ioe.getMessage());
			
			document.close();
			return false;
		}

		
		document.close();

		return true;
	}


	/**
	 * Builds one header row and then one six-cell row per channel. The row count comes from the
	 * channel types array. The address, latency and read-time arrays are indexed in step with it,
	 * so each must be at least as long and hold no null entries.
	 */
	private PdfPTable createChannelTable(L2FactoryDescription factoryDescription) 
	{
		
		// The widths are relative: they sum to 8.5, so the Name column gets 3/8.5, about 35%, of a
		// table that spans 80% of the page width.
		float[] columnWidths = {1f, 1f, 1.5f, 3f, 1f, 1f};
		
		final PdfPTable table = new PdfPTable(columnWidths);
		table.setWidthPercentage(80.00f);
		// The default cell is only the template for addCell(String) calls, so the header PdfPCells
		// below set their own zero border width.
		table.getDefaultCell().setBorder(0);
		
		final Paragraph[] tableHeaders = new Paragraph[]{
			new Paragraph(INDEX_TITLE, HELVETICA_12_BOLD),
			new Paragraph(ADDRESS_TITLE, HELVETICA_12_BOLD),
			new Paragraph(TYPE_TITLE, HELVETICA_12_BOLD),
			new Paragraph(NAME_TITLE, HELVETICA_12_BOLD),
			new Paragraph(LATENCY_TITLE, HELVETICA_12_BOLD),
			new Paragraph(CONVERSION_TITLE, HELVETICA_12_BOLD),
		};
		
	
		for (int i = 0; i < tableHeaders.length; i++)
		{
			final PdfPCell cell = new PdfPCell(tableHeaders[i]);
			cell.setBorderWidth(0);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(2);
			table.addCell(cell);
		}
	
		String[] channelTypes = factoryDescription.getChannelTypes();
		Integer[] channelAddresses = factoryDescription.getChannelAddresses();
		Integer[] channelLatencies = factoryDescription.getChannelLatencies();
		Integer[] channelReadTimes = factoryDescription.getChannelReadTimes();
	
		for (int i = 0; i < channelTypes.length; i++)
		{
	
			// The index is 1-based: the first channel prints as 1.
			table.addCell(Integer.valueOf(i+1).toString());
			table.addCell(channelAddresses[i].toString());
			boolean typeMatched = false;
			// Linear search over the enum for the channel's key; the first match supplies both the
			// Type text and the calibration name for the Name column.
			for (L2ChannelKeyEnum key : L2ChannelKeyEnum.values())
			{
				if (key.getKey().equals(channelTypes[i]))
				{
					table.addCell(key.getKey());
					table.addCell(key.getCalibrationName());
					typeMatched = true;
					break;
				}
			}
			// Two blank cells stand in for an unknown type so that the row still has six cells.
			// Without them, the latency and read values would shift into the wrong columns and
			// misalign every later row.
			if (!typeMatched)
			{
				table.addCell(" ");
				table.addCell(" ");
			}
	
			table.addCell(channelLatencies[i].toString());
			table.addCell(channelReadTimes[i].toString());
		}
		return table;
	}
	
	/**
	 * Puts the parameters and capabilities tables in two equal cells of a table that spans 90% of
	 * the page width. Only the left cell keeps a right border, which draws a vertical divider
	 * between the two tables.
	 */
	private PdfPTable createDetailsTable(L2FactoryDescription factoryDescription)
	{
		float[] columnWidths = {1f,1f};
		PdfPTable table = new PdfPTable(columnWidths);
		
		table.setWidthPercentage(90.00f);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(0);
		
		PdfPCell cell1 = new PdfPCell();
		cell1.addElement(createParametersTable(factoryDescription));
		cell1.setBorder(Rectangle.RIGHT);
		table.addCell(cell1);

		PdfPCell cell2 = new PdfPCell();
		cell2.addElement(createCapabilitiesTable(factoryDescription));
		cell2.setBorder(0);
		table.addCell(cell2);
		
		return table;
	}
	

	/**
	 * Each row is a label cell followed by a value cell spanning the remaining two of three
	 * columns, so every row fills the table exactly.
	 */
	private PdfPTable createParametersTable(L2FactoryDescription factoryDescription)
	{
		final float[] columnWidths = new float[]{2f, 1f, 1f};
		final PdfPTable table = new PdfPTable(columnWidths);
		
		table.setWidthPercentage(100f);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(0);

		table.addCell(new Phrase("LATENCY",HELVETICA_12_NORMAL));
		PdfPCell latency = new PdfPCell(new Phrase(factoryDescription.getSystemLatency().toString(),HELVETICA_12_NORMAL));
		latency.setColspan(2);
		latency.setBorder(0);
		table.addCell(latency);
		
		table.addCell(new Phrase("READ_TIME",HELVETICA_12_NORMAL));
		PdfPCell readTime= new PdfPCell(new Phrase(factoryDescription.getSystemConversionDelay().toString(),HELVETICA_12_NORMAL));
		readTime.setColspan(2);
		readTime.setBorder(0);
		table.addCell(readTime);

		table.addCell(new Phrase("MEMORY_TYPE",HELVETICA_12_NORMAL));
		PdfPCell memType = new PdfPCell(new Phrase(factoryDescription.getMemoryType(),HELVETICA_12_NORMAL));
		memType.setColspan(2);
		memType.setBorder(0);
		table.addCell(memType);
		
		table.addCell(new Phrase("MEMORY_SIZE",HELVETICA_12_NORMAL));
		// bytes to MB, rounded to the nearest whole number
		Integer roundedMemSize = Double.valueOf(Math.floor((factoryDescription.getMemoryCapacity()/1024/1024.0)+0.5)).intValue();
		PdfPCell memSize= new PdfPCell(new Phrase(roundedMemSize.toString()+" MB",HELVETICA_12_NORMAL));
		memSize.setColspan(2);
		memSize.setBorder(0);
		table.addCell(memSize);
		
		return table;
	}
	
	/**
	 * Lists nine features, each as a three-cell row: label, status, and a blank filler for the
	 * third column. A feature the device is not capable of always shows a red Denied, whatever its
	 * allowed flag. A capable feature shows a green Allowed or a red Denied according to its
	 * allowed flag.
	 */
	private PdfPTable createCapabilitiesTable(L2FactoryDescription factoryDescription)
	{
		final float[] columnWidths = new float[]{2f, 1f, 1f};
		final PdfPTable table = new PdfPTable(columnWidths);
		
		table.setWidthPercentage(100f);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(0);

		table.addCell(new Phrase("AVERAGING",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableAveraging())
		{
			table.addCell(new Phrase(factoryDescription.isAveragingAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isAveragingAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		// The filler cell completes the three-column row so that the next label starts a new line.
		table.addCell(" ");

		table.addCell(new Phrase("FAST AVERAGING",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableFastAverage())
		{
			table.addCell(new Phrase(factoryDescription.isFastAverageAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isFastAverageAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		table.addCell(" ");
		
		table.addCell(new Phrase("BURSTING",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableBursting())
		{
			table.addCell(new Phrase(factoryDescription.isBurstingAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isBurstingAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		table.addCell(" ");		
		
		table.addCell(new Phrase("FAST BURSTING",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableFastBurst())
		{
			table.addCell(new Phrase(factoryDescription.isFastBurstAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isFastBurstAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		table.addCell(" ");

		table.addCell(new Phrase("TIDES",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableTide())
		{
			table.addCell(new Phrase(factoryDescription.isTideAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isTideAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		table.addCell(" ");

		table.addCell(new Phrase("FAST TIDES",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableFastTide())
		{
			table.addCell(new Phrase(factoryDescription.isFastTideAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isFastTideAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		table.addCell(" ");		
		
		table.addCell(new Phrase("WAVES",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableWave())
		{
			table.addCell(new Phrase(factoryDescription.isWaveAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isWaveAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		table.addCell(" ");

		table.addCell(new Phrase("FAST WAVES",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableFastWave())
		{
			table.addCell(new Phrase(factoryDescription.isFastWaveAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isFastWaveAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		table.addCell(" ");		

		table.addCell(new Phrase("FAST CONTINUOUS",HELVETICA_12_NORMAL));
		if (factoryDescription.isCapableFastContinuous())
		{
			table.addCell(new Phrase(factoryDescription.isFastContinuousAllowed() ? FACTORY_ALLOW : FACTORY_DENY,factoryDescription.isFastContinuousAllowed() ? HELVETICA_12_NORMAL_GREEN : HELVETICA_12_NORMAL_RED));
		}
		else
		{
			table.addCell(new Phrase(FACTORY_DENY,HELVETICA_12_NORMAL_RED));
		}

		
		// The last filler completes the final row. Without it, iText would drop that incomplete
		// row when the table is rendered.
		table.addCell(" ");		
		
		return table;
	}

	/**
	 * A 3:1 two-column table at 60% of the page width, centred. Times are printed with an " ms"
	 * suffix.
	 */
	private PdfPTable createParosDetailsTable(L2ParosFactoryDescription parosFactoryDescription) {
		final float[] columnWidths = new float[]{3f, 1f};
		final PdfPTable table = new PdfPTable(columnWidths);
		
		table.setWidthPercentage(60.00f);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(0);
		
		table.addCell(new Phrase("PAROS SENSOR CONFIGURATION",HELVETICA_12_BOLD));
		// A single-space cell pairs with the heading to complete its row.
		PdfPCell cell = new PdfPCell(new Phrase(" ",HELVETICA_12_NORMAL));
		cell.setColspan(2);
		cell.setBorder(0);
		table.addCell(cell);
	
		table.addCell(new Phrase("SENSOR SETTLING TIME",HELVETICA_12_NORMAL));
		PdfPCell cell1 = new PdfPCell(new Phrase(parosFactoryDescription.getSensorSettlingTime().toString()+" ms",HELVETICA_12_NORMAL));
		cell1.setColspan(2);
		cell1.setBorder(0);
		table.addCell(cell1);
		
		table.addCell(new Phrase("CRYSTAL SETTLING TIME",HELVETICA_12_NORMAL));
		PdfPCell cell2 = new PdfPCell(new Phrase(parosFactoryDescription.getCrystalSettlingTime().toString()+" ms",HELVETICA_12_NORMAL));
		cell2.setColspan(2);
		cell2.setBorder(0);
		table.addCell(cell2);
		
		table.addCell(new Phrase("MEASUREMENT PERIOD",HELVETICA_12_NORMAL));
		PdfPCell cell3 = new PdfPCell(new Phrase(parosFactoryDescription.getMeasurementPeriod().toString()+" ms",HELVETICA_12_NORMAL));
		cell3.setColspan(2);
		cell3.setBorder(0);
		table.addCell(cell3);
		
		table.addCell(new Phrase("MEASUREMENT AVG",HELVETICA_12_NORMAL));
		// The average is converted with an int cast before printing, so the cell shows only the
		// integer value.
		Integer avg = (int)parosFactoryDescription.getMeasurementAverage();
		PdfPCell cell4 = new PdfPCell(new Phrase(avg.toString(),HELVETICA_12_NORMAL));
		cell4.setColspan(2);
		cell4.setBorder(0);
		table.addCell(cell4);
		
		table.addCell(new Phrase("POT SETTING",HELVETICA_12_NORMAL));
		Integer potSetting = (int)parosFactoryDescription.getPotSetting();
		// Worked case: 10 gives "a", then "A", padded to "0A", prefixed to "0x0A", and printed as
		// "10(0x0A)". A value of 255 prints as "255(0xFF)". A negative value yields eight hex
		// digits from Integer.toHexString's two's-complement form, so no padding is added.
		String potHexString = Integer.toHexString(potSetting).toUpperCase();
		if (potHexString.length()<2)
		{
			potHexString="0"+potHexString;
		}
		potHexString="0x"+potHexString;
		PdfPCell cell5 = new PdfPCell(new Phrase(potSetting.toString()+"("+potHexString+")",HELVETICA_12_NORMAL));
		cell5.setColspan(2);
		cell5.setBorder(0);
		table.addCell(cell5);
		return table;
	}
	
}
