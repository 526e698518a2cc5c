/*
 * Synchronizes the localized properties files of sibling plugin directories with a translation
 * database reached through TranslationDatabaseWriter.getWriter(). Each operation takes the parent
 * folder from the working directory and walks every subfolder whose name contains
 * "com.jalrivio.ruskin". It handles two kinds of file: plugin.properties-style files at the top of
 * a plugin folder, tied to the page "plugin", and messages.properties-style files in the first
 * l10n folder under src, tied to the page "messages". Key upload and translation import read files
 * line by line, while export overwrites existing files with database contents. Unicode escapes are
 * stored as hex character references and turned back into escapes on export.
 */
package com.jalrivio.ruskin.data.l10n;

import com.jalrivio.ruskin.data.database.TranslationDatabaseWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps the plugin properties files of the sibling com.jalrivio.ruskin.* directories in step with
 * the translation database. updateTranslationKeys adds keys from the default-language files,
 * updateTranslations fills gaps from the localized files, and retrieveTranslations rewrites the
 * files from the database.
 */
public class TranslationSite
{
	/**
	 * Language codes select file names: ENGLISH maps to the unsuffixed files, while any other code
	 * is inserted as a suffix, e.g. "fr" gives plugin_fr.properties and messages_fr.properties.
	 */
	static private String ENGLISH = "en";
	static private String FRENCH = "fr";
	static private String SPANISH = "es";
	static private String CHINESE = "zh";
	static private String POLISH = "pl";
	static private String KOREAN = "ko";
	static private String GERMAN = "de";
	static private String RUSSIAN = "ru";
	
	
	public static void main(String[] args)
	{
		String[] languages = {ENGLISH, FRENCH, SPANISH, CHINESE};
		new TranslationSite();
	}

	/**
	 * Imports the values of one language into the database. Every matching properties file in each
	 * plugin folder is passed to updateTranslation, together with the plugin id looked up by the
	 * folder name minus its prefix and the page id of "plugin" or "messages".
	 */
	private void updateTranslations(String language)
	{		
		TranslationDatabaseWriter db = TranslationDatabaseWriter.getWriter();
		String directory = System.getProperty("user.dir");
		// The working directory must lie inside a path containing "com.jalrivio.ruskin";
		// otherwise indexOf gives -1 and substring throws. The prefix before it is taken as the
		// folder holding all plugin directories.
		directory = directory.substring(0, directory.indexOf("com.jalrivio.ruskin"));
		File dir = new File(directory);
		File files[];

		files = dir.listFiles();
			for (int i=0; i<files.length; i++)
			{
				if (files[i].isDirectory() && (files[i].getName().contains("com.jalrivio.ruskin")))
				{ //on each of the folders
					System.out.println(files[i].getName());
					// Strips the prefix so the folder name matches the plugin name stored in the
					// database, e.g. "com.jalrivio.ruskin.foo" becomes "foo".
					String pluginName = files[i].getName().replace("com.jalrivio.ruskin.", "");
					System.out.println(pluginName);
					File files2[] = files[i].listFiles();
				
					for (int j=0; j<files2.length; j++)
					{
						if (files2[j].isFile())
						{ //on each of the files in the properties page
							// For "en" only plugin.properties matches and for "de" only
							// plugin_de.properties, so one call handles a single language and
							// other language files are passed over.
							if ((language.equals(ENGLISH) && files2[j].getName().equals("plugin.properties")) || 
							   (!language.equals(ENGLISH) && files2[j].getName().equals("plugin_"+language+".properties")))
							{ 
								System.out.println("FOUND: "+files2[j].getName());
								Integer plugin_id = db.getID("plugin",	"name",  files[i].getName().replace("com.jalrivio.ruskin.", ""));
								Integer page_id = db.getID("page", "name", "plugin");
								// updateTranslation matches rows by key alone, so the two ids
								// computed here are not what decides which rows change.
								updateTranslation(db, files2[j], page_id, plugin_id, language);
							}
						}
						else if (files2[j].isDirectory())
						{
							if (files2[j].getName().equals("src"))
							{
								// A null result means src holds no l10n folder at any depth, and
								// then only the top-level plugin file of this folder is processed.
								File files3[] = findMessageFileDirectoryFiles(files2[j]);
								if (files3 != null)
									for (int k=0; k<files3.length; k++)
									{
										if (files3[k].isFile())
										{
											if ((language.equals(ENGLISH) && files3[k].getName().equals("messages.properties")) || 
											   (!language.equals(ENGLISH) && files3[k].getName().equals("messages_"+language+".properties")))
											{ 
												System.out.println("FOUND: "+files3[k].getName());
												Integer plugin_id = db.getID("plugin",	"name",  files[i].getName().replace("com.jalrivio.ruskin.", ""));
												Integer page_id = db.getID("page", "name", "messages");
												updateTranslation(db, files3[k], page_id, plugin_id, language);
											}
										}
									}
							}
						}
					}
				}
			}
		System.out.println("Finished");
	}
	
	/**
	 * Exports database translations back to disk. For each plugin name known to the database, it
	 * locates the folder "com.jalrivio.ruskin." plus that name, then for each requested language
	 * rewrites the matching messages file in the l10n folder and the matching plugin file at the
	 * folder top. Only files already present are written, so a language with no existing file for
	 * a plugin produces nothing.
	 */
	private void retrieveTranslations(String[] languages)
	{
		TranslationDatabaseWriter db = TranslationDatabaseWriter.getWriter();
		db.getPageNames();
		String[] pluginNames = db.getPluginNames();
		
		String directory = System.getProperty("user.dir");
		directory = directory.substring(0, directory.indexOf("com.jalrivio.ruskin"));
		File dir = new File(directory);
		File files[];		

		files = dir.listFiles();
		// Every plugin name in the database is expected to have a directory named exactly
		// "com.jalrivio.ruskin." plus that name, with an l10n folder under src.
		for (int i=0; i<pluginNames.length; i++)
		{
			// Reset for each plugin so that the files of one plugin are never written with another
			// plugin's entries.
			File pageFiles[] = null;
			File pluginFiles[] = null;
			for (int j=0; j<files.length; j++)
			{
				if (files[j].isDirectory() && files[j].getName().equals("com.jalrivio.ruskin."+pluginNames[i]))
				{ //If this is the directory corresponding to the plugin
					File files2[] = files[j].listFiles();
					for (int k=0; k<files2.length; k++)
					{
						if (files2[k].getName().equals("src"))
						{
							pageFiles = findMessageFileDirectoryFiles(files2[k]);
						}
					}
					// The top-level listing of the plugin folder supplies the
					// plugin.properties-style candidates, and the break stops after the first
					// exact name match.
					pluginFiles = files[j].listFiles();
					break;
				}
			}
			
			//Then run through the language list
			for (int k=0; k<languages.length; k++)
			{

				//Write page entry file
				for (int j=0; j<pageFiles.length; j++)
				{
					if (pageFiles[j].isFile())
					{
						// Uses the same naming rule as updateTranslations, so "en" rewrites
						// messages.properties and "pl" rewrites messages_pl.properties.
						if ((languages[k].equals(ENGLISH) && pageFiles[j].getName().equals("messages.properties")) || 
								   (!languages[k].equals(ENGLISH) && pageFiles[j].getName().equals("messages_"+languages[k]+".properties")))
								{ 
									writeTranslationToFile(db, pageFiles[j], languages[k], pluginNames[i], "messages");
								}
					}
				}
			}
			
			//Then run through the language list
			for (int k=0; k<languages.length; k++)
			{
				//Write plugin entry file
				for (int j=0; j<pluginFiles.length; j++)
				{
					if (pluginFiles[j].isFile())
					{
						if ((languages[k].equals(ENGLISH) && pluginFiles[j].getName().equals("plugin.properties")) || 
								   (!languages[k].equals(ENGLISH) && pluginFiles[j].getName().equals("plugin_"+languages[k]+".properties")))
								{ 
									writeTranslationToFile(db, pluginFiles[j], languages[k], pluginNames[i], "plugin");
								}
					}
				}
			}
		}
	}

	/**
	 * Registers new keys from the default-language files only, plugin.properties at the folder top
	 * and messages.properties in the l10n folder, so keys that appear only in localized files
	 * never reach the database.
	 */
	private void updateTranslationKeys()
	{
		TranslationDatabaseWriter db = TranslationDatabaseWriter.getWriter();
		String directory = System.getProperty("user.dir");
		directory = directory.substring(0, directory.indexOf("com.jalrivio.ruskin"));
		File dir = new File(directory);
		File files[];

		files = dir.listFiles();
		for (int i=0; i<files.length; i++)
		{
			if (files[i].isDirectory() && (files[i].getName().contains("com.jalrivio.ruskin")))
			{ //on each of the folders
				System.out.println(files[i].getName());
				String pluginName = files[i].getName().replace("com.jalrivio.ruskin.", "");
				System.out.println(pluginName);
				File files2[] = files[i].listFiles();
			    
				for (int j=0; j<files2.length; j++)
				{
					if (files2[j].isFile())
					{ //on each of the files in the properties page
						if (files2[j].getName().equals("plugin.properties"))
						{ 
							System.out.println("FOUND: "+files2[j].getName());
							Integer plugin_id = db.getID("plugin",	"name",  files[i].getName().replace("com.jalrivio.ruskin.", ""));
							Integer page_id = db.getID("page", "name", "plugin");
							uploadKeysToTranslationSite(db, files2[j], page_id, plugin_id);
						}
					}
					else if (files2[j].isDirectory())
					{
						if (files2[j].getName().equals("src"))
						{
							File files3[] = findMessageFileDirectoryFiles(files2[j]);
							if (files3 != null)
							for (int k=0; k<files3.length; k++)
							{
								if (files3[k].isFile())
								{
									if (files3[k].getName().equals("messages.properties"))
									{ 
										System.out.println("FOUND: "+files3[k].getName());
										Integer plugin_id = db.getID("plugin",	"name",  files[i].getName().replace("com.jalrivio.ruskin.", ""));
										Integer page_id = db.getID("page", "name", "messages");
										uploadKeysToTranslationSite(db,files3[k], page_id, plugin_id);
									}
								}
							}
						}
					}
				}
			}
		}
		System.out.println("Finished");
	}
	
	/**
	 * Collects the lines in file order; readLine strips line terminators, so entries reach the
	 * parsers without newline characters.
	 */
	private ArrayList<String> readFileLinesAsString (String fileName) throws IOException
	{
		ArrayList<String> toReturn = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		while(reader.ready())
			toReturn.add(reader.readLine());
		reader.close();
		return toReturn;
	}

	
	/**
	 * Depth-first search below dir that returns the listing of the first folder named l10n it
	 * meets, in listFiles order. It returns null when dir is not a directory or when no l10n
	 * folder exists beneath it.
	 */
	private File[] findMessageFileDirectoryFiles (File dir)
	{
		if (!dir.isDirectory())
		{
			System.out.println(dir.getName()+" is not a directory");
			return null;
		}
		File files[] = dir.listFiles();
		for (int i=0; i<files.length; i++)
		{
			if (files[i].isDirectory())
			{
				if (files[i].getName().equals("l10n"))
				{
					return files[i].listFiles();
				}
				else
				{
					// A null result from a subfolder continues the scan with its next sibling
					// instead of ending the search.
					File toReturn[] = findMessageFileDirectoryFiles(files[i]);
					if (toReturn != null)
						return toReturn;
				}
					
			}
		}
		return null;
	}

	/**
	 * Inserts each key of a properties file into the translation table under the given plugin and
	 * page, skipping keys whose keyValue is already present in any row. Because of that check, a
	 * key shared by two plugins is stored only under the first one processed. Nothing is done when
	 * either id is null.
	 */
	private void uploadKeysToTranslationSite(TranslationDatabaseWriter db, File file, Integer page_id, Integer plugin_id)
	{
		if (plugin_id == null || page_id == null)
		{
			System.out.println("Why is it not working");
		}
		else
		{
			try
			{
				//First read Lines
				ArrayList<String> lines = readFileLinesAsString(file.getAbsolutePath());
				//Then go through it and upload the keys
				for (int i=0; i<lines.size(); i++)
				{
					// The first '=' becomes a space and the line is split on spaces, so
					// "title=Hello World" yields ["title", "Hello", "World"] with key "title"; a
					// line with no space or '=' gives a single token and is skipped.
					String splitLine[] = lines.get(i).replaceFirst("=", " ").split(" ");
					//Then check line is appropriate and if the key is not already in the db
					if (splitLine.length > 1 && db.getID("translation", "keyValue", splitLine[0]) == null)
					{
						//Insert into translation database here
						db.insertKey(splitLine[0], plugin_id, page_id);
						db.getID("translation", "keyValue", splitLine[0]);
						System.out.println("Key "+splitLine[0]+" inserted into database");
						
					}	
				}
			}
			catch (IOException ioe)
			{
				System.out.println(ioe.getMessage());
			}
		}
	}

	
	/**
	 * Copies values from a localized file into the database for lang, matching entries by key
	 * against a snapshot of translations fetched once before the file is read.
	 */
	private void updateTranslation(TranslationDatabaseWriter db, File file, Integer page_id, Integer plugin_id, String lang)
	{
		//First get current translations
		Object[] translations = db.getTranslations(lang);
		try
		{
			//First read Lines
			ArrayList<String> lines = readFileLinesAsString(file.getAbsolutePath());
			//Then go through it and upload the manual translations
			for (int i=0; i<lines.size(); i++)
			{
				String line = lines.get(i);
				String splitLine[] = line.replaceFirst("=", " ").split(" ");
				String translation = "";
				// Rejoins the tokens after the key with single spaces to recover the value, e.g.
				// ["title", "Hello", "World"] gives "Hello World".
				for (int j=1; j<splitLine.length; j++)
				{
					translation += (splitLine[j]);
					if (j+1 < splitLine.length)
						translation += " ";
				}
				// Each single quote is doubled, e.g. "l'eau" becomes "l''eau", which is the
				// quoting used for SQL string literals.
				translation = translation.replaceAll("'", "''");
					if (translation.contains("\\n"))
						translation = translation.replaceAll("\\n", "\\\\n");
					if (translation.contains("\\u"))
					{
						while (translation.contains("\\u"))
						{
							int beginIndex = 0;
							int endIndex = 0;
							//Grab Character from translation
							char array[] = translation.toCharArray();
							for (int j=0; j<array.length-5; j++)
							{
								if (beginIndex == 0)
								if (array[j] == '\\')
									if (array[j+1] == 'u')
									{
										beginIndex = j;
										endIndex = j+6;
										break;
									}
							}
							String unicode = translation.substring(beginIndex, endIndex);
							translation = translation.replace(unicode, unicode.replace("\\u", "&#x")+";");
					}
				}
				//Then check line is appropriate and if the key exists in the db
				if (splitLine.length > 1 && db.getID("translation", "keyValue", splitLine[0]) != null)
				{
					// Each entry is an array whose first element is the key and whose fourth
					// element is the stored translation, so a value already held in the database
					// takes precedence over the one in the file.
					for (int j=0; j<translations.length; j++)
					{
						Object[] entry = (Object[])translations[j];
						if (((String)entry[0]).equals(splitLine[0]))
						{
							// Only fill in translations that are missing or too short
							if (entry[3] == null || ((String)entry[3]).length() < 2)
							{
								db.updateTranslation(translation, (String)entry[0], lang);
								System.out.println("ENTERED: "+splitLine[0]+"="+translation);
							}
						}
							
					}
					
				}		
			}
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.getMessage());
		}
	}
	
	/**
	 * Overwrites the file with every key/value pair the database holds for lang, plugin and page,
	 * one "key=value" line each, turning stored character references back into properties escapes.
	 * Any exception, including a failure to open the file, is printed to standard error and ends
	 * the writing of the remaining entries.
	 */
	private void writeTranslationToFile(TranslationDatabaseWriter db, File file, String lang, String pluginName, String pageName)
	{
		try
		{
			System.out.println(pluginName+": "+file.getName());
			Object[] translations = db.getTranslations(lang, pluginName, pageName);

			// FileWriter truncates the file before writing begins, so the previous contents are
			// replaced, not merged.
			FileWriter out = new FileWriter(file);
			
			//Then go through the translations and write them to the file
			for (int i=0; i<translations.length; i++)
			{
				
				Object[] element = (Object[]) translations[i];
				String key = (String) element[0];
				String translation = (String) element[1];
				
				if (translation.contains("&#x"))
				{
					translation = translation.replaceAll("&#x", "\\\\u");
					translation = translation.replaceAll(";", "");
				}
				// Remaining decimal references are converted one at a time: the loop finds the
				// first '&' and the next ';' after it, parses the digits between "&#" and ';' as
				// decimal, and replaces that reference everywhere in the value.
				if (translation.contains("&#"))
				{
					while (translation.contains("&#"))
					{
						int beginIndex = 0;
						int endIndex = 0;
						Boolean notEntered = false;
						//Grab Character from translation
						char array[] = translation.toCharArray();
						for (int j=0; j<array.length; j++)
						{
							if (beginIndex == 0)
							if (array[j] == '&')
							{
								beginIndex = j; 
								notEntered = true;
							}
							if (notEntered)
								if (j>beginIndex)
								if (endIndex == 0)
								if (array[j] == ';')
								{
									if (j+1 > translation.length())
										endIndex = translation.length();
									else
										endIndex = j+1;
									break;
								}
						}
						if (endIndex == 0 && beginIndex >= 0)
						{
							System.out.println("Hemm how is it 0?");
						}
						String code = translation.substring(beginIndex, endIndex);
						
						Integer codePoint = Integer.parseInt(code.substring(2, code.length()-1));
						String hex = Integer.toHexString(codePoint);
						if (hex.length() < 4)
						{
							if (hex.length() < 3)
							{
								if (hex.length() < 2)
									hex = "0"+hex;
								hex = "0"+hex;
							}
							hex = "0"+hex;
							hex = "\\u"+hex;
						}
						
						translation = translation.replace(code, hex);
					}
				}
				
				// Literal newline and carriage-return characters become the two-character escapes
				// "\n" and "\r", which keeps each entry on a single line of the file.
				if (translation.contains("\\\\n") || translation.contains("\n"))
				{
					translation = translation.replaceAll("\n", "\\\\n");
				}
				if (translation.contains("\\\\r") || translation.contains("\r"))
				{
					translation = translation.replaceAll("\r", "\\\\r");
				}
				// Entries with an empty value are left out of the file, so a key with no
				// translation has no line.
				if (translation != null && translation.length() >= 1)
				out.write(key+"="+translation+"\n");
			}
			out.close();
		}
		catch (Exception e)
		{
			System.err.println("Error: " + e.getMessage());
		}
	}
}
