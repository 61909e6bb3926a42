#!/bin/sh
# Starts the webtop on http://localhost:8080, creating the embedded database on the first run.
cd "$(dirname "$0")" || exit 1
mkdir -p tmp logs
if [ ! -d sql/data ]; then
    mvn -q compile exec:java -Dexec.mainClass=com.mckoi.tools.JDBCScriptTool \
        -Dexec.args="-url jdbc:mckoi:local://./sql/embedded_db.conf?create=true -u webtop -p user1234 -in sql/webtop.sql" || exit 1
fi
[ -f htdocs/WEB-INF/classes/jetty.xml ] && exec mvn jetty:run -Dwebtop.jettyXml=htdocs/WEB-INF/classes/jetty.xml
exec mvn jetty:run
