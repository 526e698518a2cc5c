-- Schema of the translation database "ruskin_translation": the tables and columns that
-- data.database.TranslationDatabaseWriter (and the translation methods of data.tcal.DatabaseWriter)
-- read and write. The id is each table's first column, as the code reads it by position.
CREATE DATABASE IF NOT EXISTS ruskin_translation;
USE ruskin_translation;

CREATE TABLE IF NOT EXISTS plugin (
  pluginID INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS page (
  pageID INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS translation (
  translationID INT AUTO_INCREMENT PRIMARY KEY,
  pluginID INT,
  pageID INT,
  keyValue VARCHAR(255),
  translation_en TEXT,
  translation_fr TEXT,
  translation_es TEXT,
  translation_zh TEXT,
  translation_pl TEXT,
  translation_ko TEXT,
  translation_de TEXT,
  translation_ru TEXT
);
