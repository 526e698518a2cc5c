package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.data.l10n.Messages;

/**
 * ID of file types which can be read or written from a RBR data set, or in
 * general operated upon within Ruskin.
 *
 */
public enum RBRFileTypeID {

   // Dataset formats
   RML("rml", "Ruskin XML"),      // Ruskin XML file written with RBR data
   /**
    * Extensions are stored without the dot; callers add "." or "*.".
    */
   HEX("hex", "HEX"),             // RBR dataset stored as ASCII hex bytes
   DAT("dat", "DAT"),
   MLHEX("mlhex", "ML HEX"),
   /**
    * The label is whatever the Messages field holds when this enum is initialised.
    */
   MAT("mat", Messages.RBRFileTypeID_MATLAB),             // MATLAB data file, data structure
   XLS("xls", Messages.RBRFileTypeID_EXCEL),              // Excel data file
   PNG("png", "PNG"),             // Plot to PNG format
   PDF("pdf", "PDF"),             // Plot to Adobe Acrobat format
   HISTORY("his", "Calibration history"),
   /**
    * Several types share "txt", so an extension does not identify a single type.
    */
   RTEXT_RAW("txt",Messages.RBRFileTypeID_RTEXT_RAW),
   SAL("sal","SAL"),
   RTEXT_EU("txt",Messages.RBRFileTypeID_RTEXT_EU),
   RTEXT_PBURST("txt",Messages.RBRFileTypeID_RTEXT_PBURST),
   /**
    * The file written for WAVE and TIDE has ".txt" after this extension; see writtenFileName.
    */
   WAVE("wave", Messages.RBRFileTypeID_TWRWAVE),
   TIDE("tide",Messages.RBRFileTypeID_TWRTIDE),
   ODV("txt",Messages.RBRFileTypeID_ODV),
   RSK("rsk", "RSK"),
   BINARY("txt", "Binary txt"),
   TXT("txt", "txt"),
   RBRFW("rbrfw", "RBR Firmware");

   // Extension of the file type
   private final String extension;

   // Used for labelling dialog boxes file filters
   private String filterLabel;

   /**
    * Construct a RBR file type with the specified extension and label.
    * @param extension file extension of the file to handle
    * @param label label to assign to the file, mostly used for file filters
    */
   private RBRFileTypeID(String extension, String label) {
      this.extension = extension;
      this.filterLabel = label;
   }

   /**
    * Get the file extension of the file type.
    * @return file extension of the file type
    */
   public String getExtension() {
      return extension;
   }

   /**
    * Get the label of the file type.
    * @return the label of the file type
    */
   public String getFilterLabel() {
      return filterLabel;
   }

   /**
    * Get the name of the file actually written for a chosen name: WAVE and TIDE get ".txt"
    * appended, e.g. "run1.wave" becomes "run1.wave.txt"; other types keep the name.
    * @param chosen the file name chosen by the user or built by the caller
    * @return the name of the file that is written
    */
   public String writtenFileName(String chosen) {
      return this == WAVE || this == TIDE ? chosen + ".txt" : chosen;
   }
}
