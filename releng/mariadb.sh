#!/bin/bash
# The calibration databases on this machine: installs MariaDB from Debian, starts it without systemd,
# loads the schema that ships with the data plug-in (com.jalrivio.ruskin.data/src/main/resources/sql) and creates the
# users that the code's connection strings name. The program reaches it through the data plug-in's
# preferences TCAL_DATABASE_HOST and CALIBRATION_DATABASE_HOST (default localhost).
set -euo pipefail
cd "$(dirname "$0")/.."
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
command -v mariadbd >/dev/null || { $SUDO apt-get update; DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y mariadb-server; }
$SUDO mariadb-admin ping >/dev/null 2>&1 || $SUDO service mariadb start
for f in com.jalrivio.ruskin.data/src/main/resources/sql/*.sql; do $SUDO mariadb < "$f"; done
$SUDO mariadb <<'SQL'
CREATE USER IF NOT EXISTS 'tcal_user'@'%' IDENTIFIED BY '<DB_PASSWORD>';
CREATE USER IF NOT EXISTS 'calibration'@'%' IDENTIFIED BY 'CHANGE_ME';
CREATE USER IF NOT EXISTS 'i18n_user'@'%' IDENTIFIED BY '<TRANSLATION_DB_PASSWORD>';
CREATE USER IF NOT EXISTS 'translate'@'%' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON tcal.* TO 'tcal_user'@'%', 'calibration'@'%';
GRANT ALL ON ruskin_translation.* TO 'i18n_user'@'%', 'translate'@'%';
SQL
