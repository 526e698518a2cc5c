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
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.joda.time.LocalDateTime;

public class CreatePDFCertificate {

	private Logger debugLogger = Log4JLogger.getClientLogger();
	private final Font HELVETICA_12_NORMAL = new Font(Font.HELVETICA, 12, Font.NORMAL);
	private final Font HELVETICA_12_BOLD = new Font(Font.HELVETICA, 12, Font.BOLD);
	private final Font HELVETICA_15_BOLD = new Font(Font.HELVETICA, 15, Font.BOLD);
	private final Font HELVETICA_20_BOLD = new Font(Font.HELVETICA, 20, Font.BOLD);
	private final Font HELVETICA_15_BOLD_UNDERLINE = new Font(Font.HELVETICA, 15, (Font.BOLD | Font.UNDERLINE));
	private final Font tableValueText = new Font(Font.COURIER, 12, Font.NORMAL);
	private final Font coefficientText = new Font(Font.COURIER, 12, Font.BOLD);

	IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	  //TODO
	  //put strings in the translator text file
	  String loggerLabel = "Logger ID: ";
	  String serialLabel = "Serial No: ";
	  String channelLabel = "Channel No: ";
	  String footerText = "Example Instruments, 1 Sample Road, Unit 1, Springfield, Country A1A 1A1 | (555) 010-0000 | www.instruments.example";
	  String tableTitle3 = "Residuals";
	  String tableTitle4 = "Coefficients";
	  String operatorName = "Operator Name:        ";
	  String operatorSig =  "Operator Signature: ___________________________";
	  String calibrationDateLabel = "Calibration Date: ";
	  String printDateLabel = "Print Date: ";
	  String filename = "File Name:            ";
	  String tcalTitleText = "Temperature Calibration Certificate";
	  String tcalTableTitle1 = "ITS-90 Temp";
	  String tcalTableTitle2 = "Voltage Ratio";
	  String calibrationIDLabel = "Calibration ID: ";
	  String ratingLabel = "Rating: ";
	  String pcalTitleText = "Pressure Calibration Certificate";
	  String pcalTableTitle1 = "Pressure\n(dbar)";
	  String pcalTableTitle2 = "Logger\nreading";

	  NumberFormat format15Decimal = new DecimalFormat("0.000000000000000");
	  NumberFormat format12Decimal = new DecimalFormat("0.000000000000");
	  NumberFormat format6Decimal = new DecimalFormat("0.000000");
	  NumberFormat format5Decimal = new DecimalFormat("0.00000");
	  NumberFormat format4Decimal = new DecimalFormat("0.0000");
	  NumberFormat format2Decimal = new DecimalFormat("0.00");

	  /**
	   * docWriter and opName are shared per instance. Two certificates must not be built on one
	   * instance at the same time.
	   */
	  PdfWriter docWriter;
	  private String opName;


	  /**
	   * Create and write calibration certificate for a temperature sensor
	   *
	   * @param filepath 		the path of the .pdf file to write
	   * @param modelID			the logger model id
	   * @param serialNo		logger serial no
	   * @param channelNo		the channel number being calibrated
	   * @param tcalCoeffs		the coefficient values of the calibration
	   * @param time			time at which the calibration was done
	   * @param calID			the calibration id
	   */

	  public void createTCalCertificate(String filepath, String modelID, String serialNo, Integer channelNo, Double[][] tcalCoeffs, LocalDateTime time, Integer calID){
	    Document document = new Document(PageSize.LETTER,10,10,10,10);
	    try {
	    	opName = store.getString("TCAL_OPERATOR");

	      docWriter = PdfWriter.getInstance(document, new FileOutputStream(filepath));
		  HeaderFooter footer = new HeaderFooter(new Phrase(footerText), false);
		  footer.setAlignment(HeaderFooter.ALIGN_CENTER);
		  footer.hasBorder(HeaderFooter.NO_BORDER);
		  footer.setBorder(HeaderFooter.NO_BORDER);
		  document.setFooter(footer);
	      document.open();

	      Image image1 = null;
	      URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path("/icons/RBR_logo.png"), Collections.EMPTY_MAP);
	      image1 = Image.getInstance(url);
	      image1.scalePercent(15);
	      image1.setAlignment(Image.UNDERLYING);
	      image1.setIndentationLeft(10f);

	      Paragraph title = new Paragraph(tcalTitleText, HELVETICA_20_BOLD);
	      title.setAlignment(Paragraph.ALIGN_CENTER);
	      title.setSpacingAfter(5.0f);

	      String deviceInfo = loggerLabel + modelID + "    " + serialLabel + serialNo + "    " + channelLabel + channelNo.toString();
	      Paragraph deviceParagraph = new Paragraph(deviceInfo, HELVETICA_12_BOLD);
	      deviceParagraph.setAlignment(Paragraph.ALIGN_CENTER);
	      deviceParagraph.setSpacingAfter(20.0f);

	      // The formats apply in column order: reference value, logger reading, residual,
	      // coefficient.
	      PdfPTable table = createTable(tcalCoeffs, tcalTableTitle1, tcalTableTitle2, format5Decimal, format6Decimal, format5Decimal, format15Decimal);
	      // The 330 points of spacing leave room for the 300-point-high chart. The chart is drawn
	      // at a fixed page position outside the flow, so the signature lands below it.
	      table.setSpacingAfter(330.0f);

	      XYSeries series = new XYSeries("Residuals");
	      for(int i=0; i< tcalCoeffs.length;i++){
	    	  // Rows missing a reference value or a residual are left off the graph but still
	    	  // appear in the table with blank cells.
	    	  if(!(tcalCoeffs[i][0] == null) && !(tcalCoeffs[i][2] == null)){
	    	  	series.add(tcalCoeffs[i][0], tcalCoeffs[i][2]);
	    	  }
	      }

	      XYSeriesCollection xyseriescollection = new XYSeriesCollection(series);
	      Double tcalTableRangeLimitDouble = store.getDouble("TCAL_GRAPH_VERTICAL_RANGE");
	      String tcalTitleTex = "Residuals vs. Temperature";
	      String tcalAxisLabelX = "ITS-90 Temperature (°C)";
	      String tcalAxisLabelY = "Residuals (°C)";

	      createTCalImageFile(xyseriescollection, tcalTableRangeLimitDouble, tcalTitleTex, tcalAxisLabelX, tcalAxisLabelY);

	      Paragraph signature = new Paragraph(operatorSig, HELVETICA_15_BOLD);
	      signature.setAlignment(Paragraph.ALIGN_LEFT);
	      //this is a hack to center the operator name under the middle of the signature line
	      if(opName.equals("Operator name")){
	    	  	opName = "";
	      }
	      // This is the padding, in characters, so the name can be centred under the underscores.
	      // The offset minus the name length is halved with integer division. For example, an
	      // offset of 24 and a 10-character name give 7 leading spaces. Names at least as long as
	      // the offset get no padding. Centring counts characters, not glyph widths, so in
	      // Helvetica it is approximate.
	      Integer offset = Integer.valueOf(operatorSig.length()-operatorName.length());

	      Integer spaceCount = offset.intValue()-opName.length();
	      Integer spaceCount2;
	      if(spaceCount > 0){
	      		spaceCount2 = spaceCount/2;
	      }
	      else{
	    	  spaceCount2 = 0;
	      }
	      for(int i = 0; i < spaceCount2; i++){
	    	  opName = " " + opName;
	      }

	      signature.add("\n" + operatorName + opName);
	      signature.setSpacingBefore(30f);
	      signature.setSpacingAfter(15f);
	      signature.setIndentationLeft(40f);

	      Paragraph calibrationDate = new Paragraph();
	      calibrationDate.setIndentationLeft(340f);
	      calibrationDate.setFont(HELVETICA_12_BOLD);
	      String calibrationDateString = dayMonthYear(time);
	      calibrationDate.add(calibrationDateLabel);
	      calibrationDate.add(calibrationDateString);
	      calibrationDate.add("\n" + printDateLabel + dayMonthYear(new LocalDateTime()));
	      calibrationDate.add( "\n" + calibrationIDLabel) ;
	      calibrationDate.add(calID.toString());


	     document.add(image1);
	  	 document.add(title);
	  	 document.add(deviceParagraph);
	  	 document.add(table);
	  	 document.add(signature);
	  	 document.add(calibrationDate);

	  	 document.addAuthor(opName);
		 document.addCreator("Example Instruments");
		 document.addSubject("Calibration certificate");
		 document.addTitle(modelID + " calibration");
	    }
	    catch(DocumentException e){
 	        debugLogger.error(e.getMessage());
		}catch (IOException e) {
 	        debugLogger.error(e.getMessage());
		}finally{
	    // close runs after any exception too.
	    document.close();
		}
	}

	  /**
	   * Create and write calibration certificate for a pressure sensors
	   *
	   * @param filepath 		the path of the .pdf file to write
	   * @param modelID			the logger model id
	   * @param serialNo		logger serial no
	   * @param pcalCoeffs		the coefficient values of the calibration
	   * @param rating			the pressure rating, e.g. "100 dbar"
	   * @param time			time at which the calibration was done
	   * @param fileName		the file name printed on the certificate
	   */

	  public void createPCalCertificate(String filepath, String modelID, String serialNo, Double[][] pcalCoeffs, String rating, LocalDateTime time, String fileName){

	    // The rating must be an integer followed by " dbar", for example "100 dbar" giving 100.
	    // Anything else throws NumberFormatException before the document is created.
	    Integer ratingInt = Integer.parseInt(rating.replace(" dbar",""));

	    Document document = new Document(PageSize.LETTER,10,10,10,10);
	    try {


	      // The pressure certificate takes the operator from the OS user name. Unlike the
	      // temperature certificate, it adds no centring padding.
	      opName = System.getProperty("user.name");

	      docWriter = PdfWriter.getInstance(document, new FileOutputStream(filepath));
		  HeaderFooter footer = new HeaderFooter(new Phrase(footerText), false);
		  footer.setAlignment(HeaderFooter.ALIGN_CENTER);
		  footer.hasBorder(HeaderFooter.NO_BORDER);
		  footer.setBorder(HeaderFooter.NO_BORDER);
		  document.setFooter(footer);
	      document.open();

	      Image image1 = null;

	      URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path("/icons/RBR_logo.png"), Collections.EMPTY_MAP);
	      image1 = Image.getInstance(url);
	      image1.scalePercent(15);
	      image1.setAlignment(Image.UNDERLYING);
	      image1.setIndentationLeft(10f);

	      Paragraph title = new Paragraph(pcalTitleText, HELVETICA_20_BOLD);
	      title.setAlignment(Paragraph.ALIGN_CENTER);
	      title.setSpacingAfter(5.0f);


	      String deviceInfo = loggerLabel + modelID + "    " + serialLabel + serialNo + "    " + ratingLabel + rating + "\nSpecified accuracy: 0.05%FS (" + rating + ")";
	      Paragraph deviceParagraph = new Paragraph(deviceInfo, HELVETICA_12_BOLD);
	      deviceParagraph.setAlignment(Paragraph.ALIGN_CENTER);
	      deviceParagraph.setSpacingAfter(10f);

	      PdfPTable table = createTable(pcalCoeffs, pcalTableTitle1, pcalTableTitle2,
	    		  format4Decimal, format6Decimal, format4Decimal, format12Decimal);
	      table.setSpacingAfter(330.0f);

	      XYSeries series = new XYSeries("Residuals");
	      Double absLargestResidual = 0.0;

	      for(int i=0; i< pcalCoeffs.length;i++){
	    	  if(!(pcalCoeffs[i][0] == null) && !(pcalCoeffs[i][2] == null)){
	    		  	series.add(pcalCoeffs[i][0], pcalCoeffs[i][2]);
	    		  	absLargestResidual = Math.max(absLargestResidual, Math.abs(pcalCoeffs[i][2]));
	    	  }
	      }

	      XYSeriesCollection xyseriescollection = new XYSeriesCollection(series);
	      String pcalTitleTex = "Residuals vs. Pressure";
	      String pcalAxisLabelX = "Pressure (dbar)";
	      String pcalAxisLabelY = "Residuals (dbar)";
	      //take the smallest of 0.01%, 0.02%, 0.03% and 0.04% of the rating that exceeds the largest
	      //residual and display 1.5 times that as the vertical range of the graph
	      Double verticalRange = (absLargestResidual * 3.0)/2.0;
	      for(int i = 1; i< 5; i++){
	    	  // Each pass tries i hundredths of a percent of the rating. The first step above the
	    	  // largest residual, times 1.5, becomes the graph's half-height. For example, with a
	    	  // rating of 100 and a largest residual of 0.015, i=1 gives 0.01 (too small) and i=2
	    	  // gives 0.02, so verticalRange is 0.03. If no step exceeds the residual,
	    	  // verticalRange stays at 1.5 times the largest residual.
	    	  Double chosenRange = ratingInt * (i * 0.0001);
	    	  if(absLargestResidual < chosenRange){
	    		  verticalRange = (chosenRange * 3.0)/2.0;
	    		  break;
	    	  }
	      }
	      createPCalImageFile(xyseriescollection, verticalRange,  ratingInt, pcalTitleTex, pcalAxisLabelX, pcalAxisLabelY);


	      Paragraph signature = new Paragraph(operatorSig, HELVETICA_15_BOLD);
	      signature.setAlignment(Paragraph.ALIGN_LEFT);
	      if(opName.equals("Operator name")){
	    	  opName = "";
	      }
	      signature.add("\n" + operatorName + opName);
	      signature.setSpacingBefore(30f);
	      signature.setSpacingAfter(15f);
	      signature.setIndentationLeft(40f);

	      Paragraph calibrationDate = new Paragraph();
	      calibrationDate.setIndentationLeft(300f);
	      calibrationDate.setFont(HELVETICA_12_BOLD);
	      String calibrationDateString = dayMonthYear(time);

	      calibrationDate.add(calibrationDateLabel);
	      calibrationDate.add(calibrationDateString);
	      calibrationDate.add("\n" + filename + fileName);

	      document.add(image1);
	      document.add(title);
	      document.add(deviceParagraph);
	      document.add(table);
	      document.add(signature);
	      document.add(calibrationDate);

	      document.addAuthor(opName);
		  document.addCreator("Example Instruments");
		  document.addSubject("Calibration certificate");
		  document.addTitle(modelID + " calibration");
	    }
	    catch(DocumentException e){
	    	debugLogger.error(e.getMessage());
		}catch (IOException e) {
			debugLogger.error(e.getMessage());
		}finally{
	    document.close();
		}
	}


	  /**
	   * The day as a number, the month as its short name in the default locale, and then the year,
	   * separated by slashes.
	   */
	  private static String dayMonthYear(LocalDateTime t){
	      return t.toDateTime().dayOfMonth().getAsShortText() + "/" + t.toDateTime().monthOfYear().getAsShortText() +
	    		  "/" + t.toDateTime().year().getAsShortText();
	  }

	   /**
     * Create a four column table of reference values, logger readings, residuals and coefficients
     *
     * @param doubleValuedTable	   a 2d double array containing 4 columns of the doubles to display in the table
     * @param title1			   the column 1 title
     * @param title2			   the column 2 title
     * @param format1			   the number format for the first column
     * @param format2			   the number format for the second column
     * @param format3			   the number format for the residual column
     * @param format4			   the number format for the coefficient column
     *
     * @return					   the created table
     */

	  private PdfPTable createTable(Double[][] doubleValuedTable, String title1, String title2, NumberFormat format1, NumberFormat format2, NumberFormat format3, NumberFormat format4){

	     //the header paragraphs
		 Paragraph tableTitle1 = new Paragraph(title1, HELVETICA_15_BOLD);

		 Paragraph tableTitle2 = new Paragraph(title2, HELVETICA_15_BOLD);

	     Paragraph tableTitle3 = new Paragraph(this.tableTitle3, HELVETICA_15_BOLD);

	     Paragraph tableTitle4 = new Paragraph(this.tableTitle4, HELVETICA_15_BOLD);

	     //a table of 4 columns, make the widths vary according to the size of the text values expected
		 PdfPTable table = new PdfPTable(4);
	     // These are relative widths, 20:20:20:30. The coefficient column is wider because it
	     // carries the 12- or 15-decimal format.
	     int[] colWidths = {20,20,20,30};
	     try {
			table.setWidths(colWidths);
		 }
		 catch (DocumentException e) {
		   debugLogger.error(e.getMessage());
		 }

		 //header cells share one formatting, body cells are formatted per column

		 PdfPCell top1 = new PdfPCell(tableTitle1);
		 top1.setBorderWidth(0);
		 top1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		 top1.setVerticalAlignment(Element.ALIGN_BOTTOM);
		 top1.setPaddingBottom(15f);

		 PdfPCell top2 = new PdfPCell(tableTitle2);
		 top2.setBorderWidth(0);
		 top2.setHorizontalAlignment(Element.ALIGN_RIGHT);
		 top2.setVerticalAlignment(Element.ALIGN_BOTTOM);
		 top2.setPaddingBottom(15f);

		 PdfPCell top3 = new PdfPCell(tableTitle3);
		 top3.setBorderWidth(0);
		 top3.setHorizontalAlignment(Element.ALIGN_RIGHT);
		 top3.setVerticalAlignment(Element.ALIGN_BOTTOM);
		 top3.setPaddingBottom(15f);

		 PdfPCell top4 = new PdfPCell(tableTitle4);
		 top4.setBorderWidth(0);
		 top4.setHorizontalAlignment(Element.ALIGN_RIGHT);
		 top4.setVerticalAlignment(Element.ALIGN_BOTTOM);
		 top4.setPaddingBottom(15f);

		 table.addCell(top1);
		 table.addCell(top2);
		 table.addCell(top3);
		 table.addCell(top4);


		 Paragraph body;
		 PdfPCell bodyCell;
		 String bodyText;
		 Font font;
		 // Every row must have at least four entries, since index 3 is always read. An empty array
		 // gives a table with only the header row.
		 for(int r=0; r<doubleValuedTable.length; r++){
			 for(int c = 0; c < 4; c++){
				   // Double.equals treats NaN as equal to NaN, unlike ==, so NaN values print as
				   // blank cells just like nulls.
				   if(doubleValuedTable[r][c] == null || doubleValuedTable[r][c].equals(Double.NaN)){
					   bodyText = " ";
					   font = tableValueText;
				   }else{
					   if(c==3){
							bodyText = format4.format(doubleValuedTable[r][c]);
							font = coefficientText;
					   }
					   else if(c==2){
							bodyText = format3.format(doubleValuedTable[r][c]);
							font = tableValueText;
					   }
					   else if(c==1){
							bodyText = format2.format(doubleValuedTable[r][c]);
							font = tableValueText;
					   }
					   else{
							bodyText = format1.format(doubleValuedTable[r][c]);
							font = tableValueText;
					   }
				   }
					 body = new Paragraph(bodyText, font);
					 bodyCell = new PdfPCell(body);
					 bodyCell.setBorderWidth(0);
					 bodyCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					 bodyCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					 table.addCell(bodyCell);
			   }
		 }
		 return table;
	}

	private void createTCalImageFile(XYDataset dataset,  Double tcalTableRangeLimitDouble, String tcalTitleText, String tcalAxisLabelX, String tcalAxisLabelY) {
		// this must be set before invoking the createXYLineChart
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(tcalTitleText, tcalAxisLabelX, tcalAxisLabelY,
						dataset, PlotOrientation.VERTICAL, false, false, false);
		chart.setTitle(new TextTitle(tcalTitleText, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 15)));
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		XYPlot plot = (XYPlot)chart.getPlot();
		//set the vertical range of the residuals here
		plot.getRangeAxis().setRange(0-tcalTableRangeLimitDouble, tcalTableRangeLimitDouble);
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();
		renderer.setShapesVisible(true);
		renderer.setShapesFilled(true);
		int chartWidth = 500, chartHeight = 300;
		PdfContentByte imageContentByte = docWriter.getDirectContent();
		PdfTemplate imageTemplate = imageContentByte.createTemplate(chartWidth, chartHeight);
		Graphics2D imageGraphics = imageTemplate.createGraphics(chartWidth, chartHeight, new DefaultFontMapper());
		chart.draw(imageGraphics, new Rectangle2D.Double(0, 0, chartWidth, chartHeight), null);
		imageGraphics.dispose();
		// The template is placed at absolute page coordinates measured from the bottom left. It
		// goes onto the page current at this call, so it relies on docWriter having been set and
		// the document opened by the caller.
		imageContentByte.addTemplate(imageTemplate, 38, 220);
	}


	/**
	 * Create and add chart image to the certificate
	 *
	 * @param dataset   dataset of points which form the traces
	 * @param prange    the vertical range of the residual graph (in dbars)
	 * @param range		the pressure rating of the pressure module
	 * @param pcalTitleText  title of the graph
	 * @param pcalAxisLabelX  label on the horizontal axis of graph
	 * @param pcalAxisLabelY  label on vertical axis of graph
	 */
	private void createPCalImageFile(XYDataset dataset,  Double prange, Integer range, String pcalTitleText, String pcalAxisLabelX, String pcalAxisLabelY) {
		//this must be set before invoking the createXYLineChart
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		JFreeChart chart = ChartFactory.createXYLineChart(pcalTitleText, pcalAxisLabelX, pcalAxisLabelY,
						dataset, PlotOrientation.VERTICAL, false, false, false);
		chart.setTitle(new TextTitle(pcalTitleText, new java.awt.Font("Helvetica", java.awt.Font.BOLD, 15)));
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		XYPlot plot = (XYPlot)chart.getPlot();
		plot.getRangeAxis().setRange(0-prange,prange);
		NumberAxis domainAxis = (NumberAxis)plot.getDomainAxis();
		  domainAxis.setNumberFormatOverride(new AxisFormat());
		  // The lines, labels and hatching use the domain bounds as read here. They are fixed in
		  // data coordinates and do not follow any later axis change.
		  double xRangeBoundMin = domainAxis.getRange().getLowerBound();
		  double xRangeBoundMax = domainAxis.getRange().getUpperBound();
		  //add the lines at plus and minus 2/3 of the vertical range
		  Double plusOneThirdKey = prange * 2.0 / 3.0;
		  plot.addAnnotation(new XYLineAnnotation(xRangeBoundMin, plusOneThirdKey, xRangeBoundMax, plusOneThirdKey));
		  plot.addAnnotation(new XYLineAnnotation(xRangeBoundMin, plusOneThirdKey*-1.0, xRangeBoundMax, plusOneThirdKey*-1.0));
		  //annotation for the larger label, centred between the upper line and the top of the graph
		  Double annotationPositionX =  xRangeBoundMin + (xRangeBoundMax - xRangeBoundMin) * 0.5;
		  // This is the midpoint between the upper line and the top of the axis: 0.03 - (0.03 -
		  // 0.02)/2 = 0.025.
		  Double annotationPositionY = prange - (prange-plusOneThirdKey)/2;
		  String accuracy1 = "Specified accuracy: 0.05%FS (" + range + " dbar)";
		  plot.addAnnotation(new XYTextAnnotation(accuracy1, annotationPositionX, annotationPositionY));
		  //annotations for the smaller labels close to lines (top is positive bottom is negative)
		  annotationPositionX = xRangeBoundMin + (xRangeBoundMax - xRangeBoundMin) * 0.07;
		  //determine y-coordinates of labels,note: prange represents top of size of the graph, not just the sensors range
		  Double locationOfLabel = (prange - (prange/3) + (prange/3d) * 0.25);
		  // This is the line height as a percentage of the rating. With lines at 0.02 and a rating
		  // of 100, it gives 0.02, printed as "0.02% FS".
		  Double percentFS = prange * 2.0 / 3.0 * 100.0 / range.doubleValue();
		  String labelText = format2Decimal.format(percentFS) + "% FS";
		  plot.addAnnotation(new XYTextAnnotation(labelText, annotationPositionX, locationOfLabel));
		  plot.addAnnotation(new XYTextAnnotation("-"+labelText, annotationPositionX, locationOfLabel*-1.0));
		  //slope shared by all the hatching lines
		  double estimatedLineSlope;
		  Double dataRange = xRangeBoundMax-xRangeBoundMin;
		  //tweak how many lines are drawn by changing the per horizontal data interval step distance below
		  //a scaling factor is applied to the interval of the data for axes to find coordinates of interval around peak pressure area
		  Double dataIntervalHorizontalPeakPressScaleFactor = .05;
		  Double yLengthSpacing = .20;
		  double smallStartY = plusOneThirdKey - plusOneThirdKey*2.0*yLengthSpacing;
		  double smallStartX = xRangeBoundMin;
		  double smallEndX = xRangeBoundMin + dataRange*dataIntervalHorizontalPeakPressScaleFactor;
		  double smallEndY = plusOneThirdKey;
		  estimatedLineSlope = (smallEndY-smallStartY)/(smallEndX - smallStartX);
		  Boolean complete = false;
		  Point2D priorEndingPoint = null;
		  //hatch the band between the two lines with parallel translucent green lines
		  while (!complete) {
			XYLineAnnotation linesAnnotation = new XYLineAnnotation(smallStartX, smallStartY, smallEndX, smallEndY, new BasicStroke(1.0f), new Color(0,255,0,50));
			plot.addAnnotation(linesAnnotation);
			// Moving the end right by one run and the start down by one rise keeps every line at
			// the same slope, so the hatching stays parallel.
			smallEndX += dataRange*dataIntervalHorizontalPeakPressScaleFactor;
			smallStartY = smallStartY - plusOneThirdKey*2.0*yLengthSpacing;
			// Once a start reaches the lower line it is clamped there. Its x is then slid along
			// the same slope, so later starts walk rightward along the lower line.
			if(smallStartY <= -plusOneThirdKey){
				smallStartY = -plusOneThirdKey;
				smallStartX = -1*((smallEndY - smallStartY)/ estimatedLineSlope - smallEndX);
			}

			// Once an end passes the right edge it is clamped to the edge, and its y is recomputed
			// on the slope. This makes later lines end lower down the right edge.
			if( smallEndX >= xRangeBoundMax){
				smallEndX = xRangeBoundMax;
				smallEndY = (estimatedLineSlope * (smallEndX-smallStartX)) + smallStartY;
			}

			// The loop stops when a start has moved past the right edge or an end has dropped
			// below the lower line, so the whole band between the lines is covered.
			if ( ((smallStartX > xRangeBoundMax) || (smallEndY < -plusOneThirdKey))){
				complete = true;
			}
		 }

		 XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();
		 renderer.setShapesVisible(true);
		 renderer.setShapesFilled(true);
		 renderer.setSeriesVisible(0, false);
		 renderer.setSeriesVisible(0, true);
		 int chartWidth = 500;
		 int chartHeight = 300;
		 PdfContentByte imageContentByte = docWriter.getDirectContent();
		 PdfTemplate imageTemplate = imageContentByte.createTemplate(chartWidth, chartHeight);
		 Graphics2D imageGraphics = imageTemplate.createGraphics(chartWidth, chartHeight, new DefaultFontMapper());
		 chart.draw(imageGraphics, new Rectangle2D.Double(0, 0, chartWidth, chartHeight), null);
		 imageGraphics.dispose();
		 imageContentByte.addTemplate(imageTemplate, 38, 200);
	}

	  public class AxisFormat extends NumberFormat {
		    private static final long serialVersionUID = 1L;

		    @Override
			public StringBuffer format(double number, StringBuffer toAppendTo,FieldPosition pos) {
			        // Tick values are truncated toward zero, so 99.7 prints as "99". parse returns
			        // null, so this format is only for display.
			        return toAppendTo.append(Double.valueOf(number).intValue());
			}

		    @Override
			public StringBuffer format(long number, StringBuffer toAppendTo,FieldPosition pos) {
			    return toAppendTo.append(number);
			}

		    @Override
			public Number parse(String source, ParsePosition parsePosition) {
			    return null;
			}
	  }

}
