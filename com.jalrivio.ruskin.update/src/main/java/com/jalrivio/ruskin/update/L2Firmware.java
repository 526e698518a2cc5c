package com.jalrivio.ruskin.update;

import com.petebevin.markdown.MarkdownProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * L2 Firmware model class.
 * 
 */
public class L2Firmware
{
  /**
   * Regex to validate the RBR FW format and to extract three groups for the
   * three sections.
   */
  private static final String RBRFW_FORMAT =
    "^(((.*)\r\n|)---\r\n((.*)\r\n|)---\r\n)?(@[0-9a-f]+\r\n.*)";
  /**
   * These numbers count opening parentheses in RBRFW_FORMAT; adding or removing a group in the
   * regex shifts them.
   */
  private static final int NOTES_GROUP = 3;
  private static final int KEYVAL_GROUP = 5;
  private static final int FIRMWARE_GROUP = 6;

  /**
   * Prepend and postpend for the HTML document.
   */
  private static final String HTML_PREPEND =
    "<!DOCTYPE html>"
      + "<html>"
      + "\t<head>"
      + "\t\t<meta name='Content-Type' content='text/html; charset=UTF-8' />"
      + "\t\t<title>Release Notes</title>"
      + "\t\t<style type='text/css'>"
      + "\t\tbody {"
      + "\t\t\tfont: normal 10pt 'Arial', sans-serif;"
      + "\t\t}"
      + "\t\th1, h2"
      + "\t\t{"
      + "\t\t\tmargin: 0 0 .5em 0;"
      + "\t\t}"
      + "\t\th3, h4, h5, h6"
      + "\t\t{"
      + "\t\t\tmargin: 0 0 1em 0;"
      + "\t\t}"
      + "\t\th1 {"
      + "\t\t\tfont-size: 150%;"
      + "\t\t}"
      + "\t\th2 {"
      + "\t\t\tfont-size: 130%;"
      + "\t\t}"
      + "\t\th3 {"
      + "\t\t\tfont-size: 120%;"
      + "\t\t}"
      + "\t\th4 {"
      + "\t\t\tfont-size: 110%;"
      + "\t\t}"
      + "\t\th5, h6"
      + "\t\t{"
      + "\t\t\tfont-size: 100%;"
      + "\t\t}"
      + "\t\t</style>"
      + "\t</head>"
      + "<body>";
  private static final String HTML_POSTPEND = "</body>" + "</html>";

  /**
   * Path to image file.
   */
  private String path;

  /**
   * Contents of the notes section. This is either plain text, Markdown, or
   * mixed plain text and Markdown.
   */
  private String notes = "";

  /**
   * Contents of the key/value section. This is either plain text key/value
   * pairs, or in JSON format.
   */
  private String keyval = "";

  /**
   * The firmware itself.
   */
  private String firmware = "";

  /**
   * Was this image wrapped in an old manifest?
   */
  private boolean wasWrapped = true;

  /**
   * Empty class constructor.
   */
  public L2Firmware()
  {

  }

  /**
   * Class constructor.
   * 
   * @param path
   * @throws IOException
   * @throws L2FirmwareException
   */
  public L2Firmware(String path) throws IOException, L2FirmwareException
  {
    this.path = path;

    // Parsing happens at construction, so a missing file or malformed image makes the constructor
    // throw.
    load();

  }

  /**
   * Get path.
   * 
   * @return
   */
  public String getPath()
  {
    return this.path;
  }

  /**
   * Set path.
   * 
   * @param path
   */
  public void setPath(String path)
  {
    this.path = path;
  }

  /**
   * Get notes (Markdown).
   * 
   * @return
   */
  public String getNotes()
  {
    return this.notes;
  }

  public String getNotesAsHtml()
  {
    String html = HTML_PREPEND;

    // Notes that are empty or only whitespace give a placeholder paragraph instead of Markdown
    // output.
    if (this.notes.trim().equals(""))
    {
      html += "<p style='font-style: italic;'>No notes for this release.</p>";
    } else
    {
      MarkdownProcessor markdown = new MarkdownProcessor();

      html += markdown.markdown(this.notes);
    }

    html += HTML_POSTPEND;

    return html;
  }

  /**
   * Set notes (Markdown).
   * 
   * @param notes
   */
  public void setNotes(String notes)
  {
    this.notes = notes;
  }

  /**
   * Was this image wrapped in an old manifest?
   * 
   * @return
   */
  public boolean wasWrapped()
  {
    return this.wasWrapped;
  }

  /**
   * Load FW file.
   * 
   * @throws IOException
   * @throws L2FirmwareException
   */
  private void load() throws IOException, L2FirmwareException
  {
    if (null == this.path || this.path.equals(""))
    {
      throw new IOException("Firmware image path not set!");
    }

    String text;

    try (FileInputStream file = new FileInputStream(this.path))
    {
      // Decoded with the platform default charset. store() writes through FileWriter, which uses the
      // same default, so a round trip keeps the encoding.
      text = new String(file.readAllBytes(), Charset.defaultCharset());
    }

    // Separate into three components.
    Pattern regex = Pattern.compile(RBRFW_FORMAT, Pattern.DOTALL);
    // Without MULTILINE, ^ anchors only at the start of the file, and DOTALL lets sections span
    // lines. The header is optional, so a bare image that starts with "@", lowercase hex digits
    // and CRLF also matches.
    Matcher matcher = regex.matcher(text);

    if (matcher.find())
    {
      // Groups 3 and 5 are null when the header is absent or a section is empty, because the empty
      // alternative then matches. Both cases become "".
      this.notes = matcher.group(NOTES_GROUP) != null
        ? matcher.group(NOTES_GROUP) : "";
      this.keyval = matcher.group(KEYVAL_GROUP) != null
        ? matcher.group(KEYVAL_GROUP) : "";
      this.firmware = matcher.group(FIRMWARE_GROUP) != null
        ? matcher.group(FIRMWARE_GROUP) : "";
    } else
    {
      throw new L2FirmwareException("Not a valid firmware image!");
    }
  }

  /**
   * Write out new file in RBRFW format.
   * 
   * @throws IOException
   */
  public void store() throws IOException
  {
    // The CRLF before each separator restores what load() strips, so reading the file back yields
    // the same sections. The header is always written, even for an image loaded without one.
    String content = this.notes;

    content += "\r\n---\r\n" + this.keyval;

    content += "\r\n---\r\n" + this.firmware;

    try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(
      this.path))))
    {
      writer.write(content);
    }
  }
}
