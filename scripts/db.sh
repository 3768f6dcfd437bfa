#!/usr/bin/env bash
# Runs the project's own MariaDB server on 127.0.0.1 for the build, the tests and the start.
#   scripts/db.sh start   install MariaDB from Debian's packages when missing, start it, create the
#                         database and its user, and wait until it answers (a second start is harmless)
#   scripts/db.sh stop    stop it
#   scripts/db.sh status  say whether it runs
# Settings (environment): CRM_DB_DIR (data directory, default .mariadb in the project),
# CRM_DB_PORT (3306), CRM_DB_NAME (crm), CRM_DB_USER (crm), CRM_DB_PASSWORD (crm).
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
dir=${CRM_DB_DIR:-$here/.mariadb}
port=${CRM_DB_PORT:-3306}
name=${CRM_DB_NAME:-crm}
user=${CRM_DB_USER:-crm}
password=${CRM_DB_PASSWORD:-crm}
sock=$dir/mysqld.sock
client() { mariadb --protocol=socket --socket="$sock" -uroot "$@"; }

install() {
  if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    echo "db: installing MariaDB from Debian's packages"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq --no-install-recommends mariadb-server mariadb-client >/dev/null
    # the package may start its own server; the project runs its own
    service mariadb stop >/dev/null 2>&1 || true
  fi
}

running() { [ -S "$sock" ] && client -e 'SELECT 1' >/dev/null 2>&1; }

start() {
  install
  if running; then echo "db: already running on 127.0.0.1:$port"; else
    mkdir -p "$dir/data"
    if [ ! -d "$dir/data/mysql" ]; then
      mariadb-install-db --user=root --datadir="$dir/data" --auth-root-authentication-method=socket >/dev/null 2>&1
    fi
    /usr/sbin/mariadbd --no-defaults --user=root --datadir="$dir/data" --socket="$sock" \
      --pid-file="$dir/mysqld.pid" --bind-address=127.0.0.1 --port="$port" \
      --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
      --lower-case-table-names=1 --max-connections=500 \
      --log-error="$dir/error.log" >/dev/null 2>&1 &
    for _ in $(seq 1 60); do running && break; sleep 1; done
    running || { echo "db: MariaDB did not start, see $dir/error.log"; tail -20 "$dir/error.log"; exit 1; }
  fi
  client -e "CREATE DATABASE IF NOT EXISTS \`$name\` CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
    CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
    GRANT ALL ON *.* TO '$user'@'127.0.0.1';
    GRANT ALL ON *.* TO '$user'@'localhost';"
  echo "db: ready on 127.0.0.1:$port, database $name, user $user"
}

stop() {
  if [ -f "$dir/mysqld.pid" ]; then
    kill "$(cat "$dir/mysqld.pid")" 2>/dev/null || true
    for _ in $(seq 1 30); do [ -f "$dir/mysqld.pid" ] || break; sleep 1; done
  fi
  echo "db: stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) if running; then echo "db: running"; else echo "db: not running"; exit 1; fi ;;
  *) echo "usage: $0 start|stop|status"; exit 2 ;;
esac
