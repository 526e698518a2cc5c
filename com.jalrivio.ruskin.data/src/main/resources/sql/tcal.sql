-- Schema of the calibration database "tcal": the tables and columns that data.tcal.DatabaseWriter,
-- data.logger2.tcal.L2DatabaseWriter and data.calibration.CalibrationDBReaderWriter read and write.
-- Column order matters where the code reads columns by position (SELECT *). Times are stored with
-- milliseconds, as the code sends them and later matches them exactly.
CREATE DATABASE IF NOT EXISTS tcal;
USE tcal;

-- addBathToDB inserts bathName; the lookups and joins read name
CREATE TABLE IF NOT EXISTS baths (
  bathID INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) AS (bathName) PERSISTENT,
  bathName VARCHAR(64)
);

-- addSprtToDB inserts sprtName; the lookups read name
CREATE TABLE IF NOT EXISTS sprts (
  sprtID INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) AS (sprtName) PERSISTENT,
  sprtName VARCHAR(64),
  serialNumber INT
);

CREATE TABLE IF NOT EXISTS channels (
  channelID INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64),
  unit VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS logger (
  loggerID INT AUTO_INCREMENT PRIMARY KEY,
  serialNumber INT,
  name VARCHAR(64),
  firmware DOUBLE
);

CREATE TABLE IF NOT EXISTS channel (
  loggerID INT,
  channelIndex INT,
  channelType VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS temperatures (
  time DATETIME(3),
  bathID INT,
  sprtID INT,
  setPoint DOUBLE,
  sprtTemperature DOUBLE,
  bathTemperature DOUBLE,
  INDEX (bathID, sprtID, time)
);

CREATE TABLE IF NOT EXISTS loggerReadings (
  time DATETIME(3),
  loggerID INT,
  channelID INT,
  sensorReading DOUBLE,
  INDEX (loggerID, channelID, time)
);

CREATE TABLE IF NOT EXISTS immersion (
  immersionID INT AUTO_INCREMENT PRIMARY KEY,
  loggerID INT,
  channelIndex INT,
  bathID INT,
  sprtID INT,
  startTime DATETIME(3),
  endTime DATETIME(3)
);

CREATE TABLE IF NOT EXISTS marker (
  markerID INT AUTO_INCREMENT PRIMARY KEY,
  immersionID INT,
  start DATETIME(3),
  duration INT,
  sprtAverage DOUBLE,
  sprtRMS DOUBLE,
  loggerAverage DOUBLE,
  loggerRMS DOUBLE
);

CREATE TABLE IF NOT EXISTS calibration (
  calibrationID INT AUTO_INCREMENT PRIMARY KEY,
  m1 INT, m2 INT, m3 INT, m4 INT, m5 INT, m6 INT, m7 INT, m8 INT,
  c1 DOUBLE, c2 DOUBLE, c3 DOUBLE, c4 DOUBLE,
  timeStamp DATETIME(3)
);

CREATE TABLE IF NOT EXISTS deployedCalibration (
  loggerID INT,
  calibrationID INT,
  date DATETIME(3)
);

CREATE TABLE IF NOT EXISTS calibrationEpisode (
  episodeID INT AUTO_INCREMENT PRIMARY KEY,
  loggerID INT,
  channelID INT,
  bathID INT,
  sprtID INT,
  startTime DATETIME(3),
  endTime DATETIME(3)
);

CREATE TABLE IF NOT EXISTS episodeData (
  episodeID INT,
  time DATETIME(3),
  bathReading DOUBLE,
  bathRMS DOUBLE,
  loggerReading DOUBLE,
  loggerRMS DOUBLE
);

CREATE TABLE IF NOT EXISTS calibrations (
  episodeID INT,
  loggerID INT,
  channelID INT,
  date DATETIME(3),
  coefficient1 DOUBLE,
  coefficient2 DOUBLE,
  coefficient3 DOUBLE,
  coefficient4 DOUBLE
);
