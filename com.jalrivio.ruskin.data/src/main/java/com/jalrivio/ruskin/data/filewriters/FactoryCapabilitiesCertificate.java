/*
 * Builds a PDF certificate that summarizes a logger's factory capabilities, taking every value
 * from a FactoryDescription and laying it out with the com.lowagie PDF classes. create opens a
 * Letter-size document with a centered footer, then adds the following in order: a logo from the
 * plugin bundle, a title, a model line, the multi-line text from getLoggerCapabilities, a ranging
 * table from createRangingTable when range channels exist, and an operator and date line. The
 * capabilities text is one string whose lines end in CRLF. Bitmask fields appear as two-digit
 * uppercase hex, and testBit decodes the RS command mask. A DocumentException or IOException is
 * logged and reported as false.
 */
package com.jalrivio.ruskin.data.filewriters;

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
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.instruments.FactoryDescription;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.joda.time.LocalDateTime;
import org.osgi.framework.Bundle;

/**
 * This class writes a PDF file with a summary of the important capabilities of the logger.
 *
 */
public class FactoryCapabilitiesCertificate
{

    /**
     * Used only by the two catch blocks in create to record the exception message.
     */
    private Logger debugLogger = Log4JLogger.getClientLogger();
    /**
     * Instance font fields shared by create and createRangingTable: 20pt bold for the title, 12pt
     * bold for headings, 12pt normal for the capabilities block, 10pt normal for table rows.
     */
    private final Font HELVETICA_10_NORMAL = new Font(Font.HELVETICA, 10, Font.NORMAL);
    private final Font HELVETICA_12_NORMAL = new Font(Font.HELVETICA, 12, Font.NORMAL);
    private final Font HELVETICA_12_BOLD = new Font(Font.HELVETICA, 12, Font.BOLD);
    private final Font HELVETICA_20_BOLD = new Font(Font.HELVETICA, 20, Font.BOLD);
    private static final String TITLE = "Capabilities Shipping Certificate";
    private static final String FOOTER =
        "Example Instruments Ltd., 1 Sample Street, Suite 100, Exampletown | (555) 010-0000 | www.instruments.example";

    /**
     * Reassigned on every call to create, so it refers to the writer of the most recent file
     * started.
     */
    PdfWriter docWriter;

    /**
     * Creates the PDF file and closes the file before returning
     * 
     * @param fileName path of the PDF file to write
     * @param description capabilities of the logger
     * @return True if PDF file was created, False otherwise
     */
    public Boolean create(String fileName, FactoryDescription description)
    {
        // Letter page with 10-point margins on all four sides.
        Document document = new Document(PageSize.LETTER, 10.0f, 10.0f, 10.0f, 10.0f);

        try
        {
            // Binds the writer to the document and creates the output file; a file that cannot be
            // created raises an IOException, handled by the second catch block.
            docWriter = PdfWriter.getInstance(document, new FileOutputStream(fileName));

            // The false argument turns off page numbering, so the footer shows only the fixed
            // text.
            HeaderFooter footer = new HeaderFooter(new Phrase(FOOTER), false);
            footer.setAlignment(Element.ALIGN_CENTER);
            footer.hasBorder(Rectangle.NO_BORDER);
            footer.setBorder(Rectangle.NO_BORDER);
            // The footer is set before open so that it also appears on the first page.
            document.setFooter(footer);

            // Content can only be added after the document is opened, so every add call below
            // depends on this step.
            document.open();

            // Logo at top
            Bundle bundle = Activator.getDefault().getBundle();
            String logoPath = "/icons/RBR_logo.png";
            // Resolves the logo inside this plugin's bundle rather than on the file system, so the
            // image is found wherever the plugin is installed.
            URL logoURL = FileLocator.find(bundle, new Path(logoPath), Collections.EMPTY_MAP);

            Image logoRBR = Image.getInstance(logoURL);
            // Scaled to 15 percent of its natural size. UNDERLYING draws the image under the text,
            // so the title that follows can share its vertical space.
            logoRBR.scalePercent(15f);
            logoRBR.setAlignment(Image.UNDERLYING);
            logoRBR.setIndentationLeft(10f);

            // Title
            Paragraph title = new Paragraph(TITLE, HELVETICA_20_BOLD);
            title.setAlignment(Paragraph.ALIGN_CENTER);
            title.setSpacingAfter(5);
            // The logo is added before the title so that both sit at the top of the first page.
            document.add(logoRBR);
            document.add(title);

            // Logger model, firmware, serial number and Ruskin version
            String modelTitle =
                description.getModel() + " " + description.getFirmwareVersion() + " " + description.getSerialNumber()
                    + " (Ruskin " + description.getRuskinVersion() + ")";
            // Joins model, firmware, serial number and Ruskin version with spaces; for example,
            // values X, 1.2, 123 and 3.0 give "X 1.2 123 (Ruskin 3.0)".
            Paragraph loggerTitle = new Paragraph(modelTitle, HELVETICA_12_BOLD);
            loggerTitle.setAlignment(Paragraph.ALIGN_CENTER);
            loggerTitle.setSpacingAfter(10);
            document.add(loggerTitle);

            // Various logger capabilities on separate lines
            String loggerCapabilitiesText = getLoggerCapabilities(description);
            // A 14-point leading for 12-point text spaces the lines slightly. Keep-together asks
            // the layout to move the whole block to the next page rather than split it.
            Paragraph loggerCapabilities = new Paragraph(14f, loggerCapabilitiesText, HELVETICA_12_NORMAL);
            loggerCapabilities.setAlignment(Paragraph.ALIGN_LEFT);
            loggerCapabilities.setKeepTogether(true);
            loggerCapabilities.setIndentationLeft(20);
            loggerCapabilities.setSpacingAfter(10);
            document.add(loggerCapabilities);

            // The table is added only when at least one range channel exists, matching the ON/OFF
            // range switching line at the end of the capabilities text.
            if (description.getRangeChannelDetails().length > 0)
            {
                PdfPTable rangingTable = createRangingTable(description);
                document.add(rangingTable);
            }

            // Uses the local date without zero padding, in day/month/year order, so single-digit
            // days and months print as one digit.
            LocalDateTime now = new LocalDateTime();
            String dateTime =
                new StringBuilder().append(now.getDayOfMonth()).append("/").append(now.getMonthOfYear()).append("/")
                    .append(now.getYear()).toString();

            // The date follows the signature blank directly on the same line; the CRLF puts the
            // operator name on the line below.
            String operator =
                "Operator: _________________________________________" + dateTime + "\r\n" + description.getOperator();

            // Logger operator, date time and signature
            Paragraph loggerOperator = new Paragraph(operator, HELVETICA_12_BOLD);
            loggerOperator.setAlignment(Paragraph.ALIGN_CENTER);
            loggerOperator.setKeepTogether(true);
            loggerOperator.setSpacingBefore(10f);
            loggerOperator.setSpacingAfter(10);
            document.add(loggerOperator);
        }
        catch (DocumentException e)
        {
            // The document is closed before returning false, so the file opened by getInstance is
            // ended even when writing fails.
            debugLogger.error(e.getMessage());
            document.close();
            return false;
        }
        catch (IOException e)
        {
            debugLogger.error(e.getMessage());
            document.close();
            return false;
        }

        // The PDF is only complete after close; until then the output file is not a readable
        // document.
        document.close();
        return true;
    }

    /**
     * Formats the text for the logger capabilities
     * 
     * @param description capabilities of the logger
     * @return the capabilities, one per line
     */
    private String getLoggerCapabilities(FactoryDescription description)
    {
        // Prefix for the indented sub-lines under the modem and RS command entries.
        String sIndent = "               ";
        // Built by string concatenation; each capability line ends with CRLF, which the paragraph
        // renders as a line break.
        String capabilities = "";

        capabilities += "CPU : " + description.getCPUType() + (" \r\n");
        capabilities += "Averaging ";

        // Level 0 gives "Averaging : OFF"; for example, level 4 gives "Averaging (level 4) : ON".
        if (description.getAveragingLevel() == 0)
            capabilities += ": OFF" + ("\r\n");
        else
            capabilities += "(level " + description.getAveragingLevel() + ") : ON" + ("\r\n");
        capabilities += "Thresholding ";

        if (description.getThresholdingLevel() == 0)
            capabilities += ": OFF" + ("\r\n");
        else
        {
            // The level is shown as hex padded to two digits. Level 3 becomes "03" and the line
            // reads "(mask 0x03) : ON,  conventional, powersave"; level 2 names only powersave.
            // Any other nonzero level, such as 4, prints "ON, " with no names.
            String mask = Integer.toHexString(description.getThresholdingLevel());

            if (mask.length()  < 2)
                mask = "0" + mask;

            capabilities += "(mask 0x" + mask.toUpperCase() + ") : ON, " ;

            if (description.getThresholdingLevel() == 1||description.getThresholdingLevel() == 3)
                capabilities += " conventional";
            if (description.getThresholdingLevel() == 3)
                capabilities += ",";
            if (description.getThresholdingLevel() == 2||description.getThresholdingLevel() == 3)
                capabilities += " powersave";

            capabilities += ("\r\n");
        }
        capabilities += ("Hysteresis : ");

        if (description.hasHysteresis())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        // Every ON/OFF pair from here on follows the same pattern: a label, then ON when the
        // boolean accessor is true and OFF otherwise.
        capabilities += ("6Hz profiling : ");

        if (description.hasProfiling())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("Subsecond sampling : ");

        if (description.isHiRateSamplingSupported())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("Waves : ");

        if (description.isWavesSupported())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("External data connector : ");

        if (description.hasRealtimeOutput())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("External power connector : ");

        if (description.hasExternalPowerConnector())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("Battery voltage : ");

        if (description.hasBatteryReadout())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        // Zero prints OFF without a mask. Nonzero values are padded to two hex digits as in the
        // thresholding case; values above 0xFF keep all their digits.
        if (description.getStartCharLevel() == 0)
            capabilities += ("Advanced features : OFF" + ("\r\n"));
        else
        {
            String mask = Integer.toHexString(description.getStartCharLevel());
            if (mask.length()  < 2)
                mask = "0" + mask;
            capabilities += ("Advanced features (mask 0x" + mask.toUpperCase() + ") : ON" + ("\r\n"));
        }

        // The level number is printed even when engineering units are disabled.
        capabilities += ("Engineering units (level " + description.getEngUnitsLevel() + ") : ");

        if (description.isEngUnitsEnabled())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("Frontend transparent communications : ");

        if (description.hasFrontEndComms())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("Modem control ");

        // The four modem detail lines, with porch times in milliseconds, are written only when the
        // modem level is nonzero.
        if (description.getModemLevel()==0)
            capabilities += (" : OFF" + ("\r\n"));
        else
        {
            capabilities += ("(level " + description.getModemLevel() + ") : ON" + ("\r\n"));
            capabilities += (sIndent + "Front porch: " + description.getModemFrontPorch() + "ms" + ("\r\n"));
            capabilities += (sIndent + "Back porch: " + description.getModemBackPorch() + "ms" + ("\r\n"));
            capabilities += (sIndent + "Active level: " + description.getModemActiveLevel() + ("\r\n"));
            capabilities += (sIndent + "Inactive level: " + description.getModemInactiveLevel() + ("\r\n"));
        }

        capabilities += ("Memory Test : ");
        // A supported memory test is reported as not yet passed rather than plain ON.
        if (description.isMemoryTestSupported())
            capabilities += ("ON - not yet passed" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("PUCK : ");
        if (description.isMBARIPuckSupported())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("Multidrop RS-485 : ");
        if (description.isMultiDrop485Supported())
            capabilities += ("ON" + ("\r\n"));
        else
            capabilities += ("OFF" + ("\r\n"));

        capabilities += ("Format : ");
        // ASCII is reported only when front-end comms are present and at least one channel key
        // equals the GENERIC key; the loop stops at the first match, and any other combination
        // reports Binary.
        Boolean hasASCIIChannel = false;
        String[] channels = description.getChannels();

        for (int i = 0; i < channels.length; i++)
        {
            if (channels[i].equals(ChannelKeyEnum.GENERIC.getKey()))
            {
                hasASCIIChannel = true;
                break;
            }
        }

        if (description.hasFrontEndComms() && hasASCIIChannel)
            capabilities += ("ASCII" + ("\r\n"));
        else
            capabilities += ("Binary" + ("\r\n"));

        capabilities += ("Minimum RBRWS version : " + description.getMinWindowsVersion() + ("\r\n"));

        // Memory size rounded to whole megabytes
        Integer memSize = (int) Math.round(Double.valueOf(description.getMemorySize().intValue()/1024.0/1024.0));

        // Bytes are divided by 1024 twice and rounded to the nearest whole number; for example,
        // 134217728 gives 128 and 1572864 (1.5 MB) gives 2.
        capabilities += ("Memory size : " + memSize + " MB, type: " + description.getMemoryType() + ("\r\n"));

        capabilities += ("Default baud : " + description.getDefaultBaud() + " baud" + ("\r\n"));

        // The value from getTempBaudRates is what is printed as the maximum baud.
        capabilities += ("Maximum baud : " + description.getTempBaudRates() + " baud" + ("\r\n"));

        // Unboxed for toHexString and testBit, so a null level would throw a NullPointerException.
        Integer commandLevel = description.getRSCommLevel();
        String commandLevelHex = Integer.toHexString(commandLevel);

        if (commandLevelHex.length() < 2)
            commandLevelHex = "0" + commandLevelHex;

        capabilities += ("RS Commands (mask 0x" + commandLevelHex.toUpperCase() + ") : ON" + ("\r\n"));
        // Each set bit adds one indented line; for example, mask 0x25 (37 = 32 + 4 + 1) sets bits
        // 0, 2 and 5, giving Basic functions, Range switching supported and Configurable modem
        // parameters supported.
        if (testBit(commandLevel, 0))
            capabilities += (sIndent + "Basic functions" + ("\r\n"));
        if (testBit(commandLevel, 1))
            capabilities += (sIndent + "Basic functions debugged" + ("\r\n"));
        if (testBit(commandLevel, 2))
            capabilities += (sIndent + "Range switching supported" + ("\r\n"));
        if (testBit(commandLevel, 3))
            capabilities += (sIndent + "Spare storage supported" + ("\r\n"));
        if (testBit(commandLevel, 4))
            capabilities += (sIndent + "Some advanced features supported" + ("\r\n"));
        if (testBit(commandLevel, 5))
            capabilities += (sIndent + "Configurable modem parameters supported" + ("\r\n"));

        Integer numChannels = description.getChannels().length;
        // Addresses are read at the same index as the channel keys in the loop below, so this
        // array needs at least as many entries as there are channels.
        Integer[] scanAddrs = description.getChannelAddresses();

        capabilities += ("Number of channels of data: " + numChannels + ("\r\n"));
        capabilities += ("Channel types: ");
        for (int i = 0; i < numChannels.intValue(); i++)
        {
            // Each channel prints the first character of its key, then its scan address as two
            // uppercase hex digits and a space; for example, a key starting with T at address 10
            // gives "T0A ". An empty key would make charAt throw.
            capabilities += channels[i].charAt(0);
            String addressRaw = Integer.toHexString(scanAddrs[i]);
            if (addressRaw.length()  < 2)
                addressRaw = "0" + addressRaw;
            String address = addressRaw.toUpperCase();
            capabilities += address + " ";
        }
        capabilities += ("\r\n");

        capabilities += ("Latency: " + description.getLatency() + " ms" + ("\r\n"));

        capabilities += ("Readingtime: " + description.getReadingTime() + " ms" + ("\r\n"));

        capabilities += ("RS232 / RS485" + ("\r\n"));

        // Tests the same condition as create does before adding the ranging table, so this line
        // and the table always agree.
        if (description.getRangeChannelDetails().length == 0)
            capabilities += ("Range switching channels : OFF" + ("\r\n"));
        else
            capabilities += ("Range switching channels : ON" + ("\r\n"));

        return capabilities;
    }

    /**
     * Creates the table for the range channels
     * 
     * @param description capabilities of the logger
     * @return the table with one row per range channel
     */
    private PdfPTable createRangingTable(FactoryDescription description)
    {
        // Add title and overall parameters for the table
        Paragraph pChannel = new Paragraph("Channel", HELVETICA_12_BOLD);
        Paragraph pType = new Paragraph("Type", HELVETICA_12_BOLD);
        Paragraph pMode = new Paragraph("Mode", HELVETICA_12_BOLD);
        Paragraph pGain = new Paragraph("Gain", HELVETICA_12_BOLD);

        // Relative column widths; the Type column gets 3 of 9 parts of a table that spans 65
        // percent of the usable page width.
        float[] widths = {2f, 3f, 2f, 2f};

        PdfPTable rangeTable = new PdfPTable(widths);
        rangeTable.setWidthPercentage(65.0f);

        // Header cells have no border and a little bottom padding to separate them from the rows.
        PdfPCell cell = new PdfPCell(pChannel);
        cell.setBorderWidth(0);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPaddingBottom(2f);
        PdfPCell cell2 = new PdfPCell(pType);
        cell2.setBorderWidth(0);
        cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setPaddingBottom(2f);
        PdfPCell cell3 = new PdfPCell(pMode);
        cell3.setBorderWidth(0);
        cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell3.setPaddingBottom(2f);
        PdfPCell cell4 = new PdfPCell(pGain);
        cell4.setBorderWidth(0);
        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setPaddingBottom(2f);

        // Cells fill the table row by row, so these four form the header row and every later group
        // of four forms one channel row.
        rangeTable.addCell(cell);
        rangeTable.addCell(cell2);
        rangeTable.addCell(cell3);
        rangeTable.addCell(cell4);

        // Data rows use a smaller 10-point font than the 12-point bold headers.
        Font channelFont = HELVETICA_10_NORMAL;
        PdfPCell entry;
        Paragraph p;

        // Add the ranging data
        String channel;
        String type;
        String mode;
        String gain;

        // Each element must be an Object[] holding the channel (any object, shown via toString),
        // the type and mode as Strings, and a nested Object[] of gain and units string; other
        // shapes cause a ClassCastException.
        Object[] rangeChannelDetails = description.getRangeChannelDetails();

        for (int i = 0; i < rangeChannelDetails.length; i++)
        {
            Object[] rangeChannelDetail = (Object[]) rangeChannelDetails[i];

            channel = rangeChannelDetail[0].toString();
            p = new Paragraph(channel, channelFont);
            entry = new PdfPCell(p);
            entry.setBorderWidth(0);
            entry.setPadding(0);
            // Only the channel column is centered; the other data columns are left-aligned like
            // the headers.
            entry.setHorizontalAlignment(Element.ALIGN_CENTER);
            entry.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rangeTable.addCell(entry);

            type = (String) rangeChannelDetail[1];
            p = new Paragraph(type, channelFont);
            entry = new PdfPCell(p);
            entry.setBorderWidth(0);
            entry.setPadding(0);
            entry.setHorizontalAlignment(Element.ALIGN_LEFT);
            entry.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rangeTable.addCell(entry);

            mode = (String) rangeChannelDetail[2];
            p = new Paragraph(mode, channelFont);
            entry = new PdfPCell(p);
            entry.setBorderWidth(0);
            entry.setPadding(0);
            entry.setHorizontalAlignment(Element.ALIGN_LEFT);
            entry.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rangeTable.addCell(entry);

            Object[] gainAndUnits = (Object[]) rangeChannelDetail[3];
            // Gain in brackets followed by units
            gain = "(" + gainAndUnits[0].toString() + ") " + (String) gainAndUnits[1];
            // For example, gain 10 with units mV becomes "(10) mV".
            p = new Paragraph(gain, channelFont);
            entry = new PdfPCell(p);
            entry.setBorderWidth(0);
            entry.setPadding(0);
            entry.setHorizontalAlignment(Element.ALIGN_LEFT);
            entry.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rangeTable.addCell(entry);
        }

        return rangeTable;
    }

    /**
     * Helper method to see if a mask contains a bit
     * 
     * @param x the mask
     * @param k index of the bit
     * @return True if the specific bit is set, False otherwise
     */
    public static boolean testBit(int x, int k)
    {
        // Builds a mask with only bit k set; for example, k = 2 gives 4, and x = 5 (binary 101)
        // gives 5 & 4 = 4, so the result is true. Java uses only the low five bits of the shift
        // count for an int, so k = 32 tests bit 0.
        int andOp = 1 << k;

        if ((x & andOp) == andOp)
            return true;
        else
            return false;
    }
}
