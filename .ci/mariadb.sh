#!/usr/bin/env bash
# Installs and starts MariaDB and sets up the database sample_medll of experiments.mt.db.relational:
# user and password as in src/main/resources/experiments/mt/db/relational/db.properties, tables from schema.sql.
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive
command -v mariadbd >/dev/null 2>&1 || apt-get install -y -qq mariadb-server >/dev/null
service mariadb start >/dev/null || { (mysqld_safe >/dev/null 2>&1 &); }
for i in $(seq 1 30); do mariadb -uroot -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS sample_medll;
CREATE USER IF NOT EXISTS 'medll'@'localhost' IDENTIFIED BY 'medll';
GRANT ALL PRIVILEGES ON sample_medll.* TO 'medll'@'localhost';
FLUSH PRIVILEGES;
SQL
mariadb -uroot sample_medll < src/main/resources/experiments/mt/db/relational/schema.sql
