#!/usr/bin/env bash
# Installs MariaDB where it is missing, starts it, creates the database and its user and loads the schema.
# Running it again does no harm. DB_NAME, DB_USER and DB_PASSWORD change the names it makes.
set -euo pipefail
cd "$(dirname "$0")"
DB_NAME=${DB_NAME:-renvalor}
DB_USER=${DB_USER:-renvalor}
DB_PASSWORD=${DB_PASSWORD:-renvalor}

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do
        mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb-admin ping --silent >/dev/null

mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS ${DB_NAME};
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL ON ${DB_NAME}.* TO '${DB_USER}'@'localhost';
GRANT ALL ON ${DB_NAME}.* TO '${DB_USER}'@'127.0.0.1';
SQL
mariadb -uroot "${DB_NAME}" < schema.sql
echo "MariaDB is up; database ${DB_NAME} is ready."
