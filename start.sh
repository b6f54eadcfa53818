#!/usr/bin/env bash
# Builds every jar and starts the stand-in Paper server on the folder run/, with Estates, the
# core stand-in and the economy stand-in in run/plugins/. Console lines are typed on standard
# input; an unknown line lists them; "stop" (or end of input) stops the server.
set -euo pipefail
cd "$(dirname "$0")"
source scripts/jdk.sh
mvn -q -B -DskipTests package
mkdir -p run/plugins
cp plugin/target/VystormEstates.jar run/plugins/
for jar in stubs/vystorm-core/target/*.jar stubs/vault/target/*.jar; do
  [ -e "$jar" ] && cp "$jar" run/plugins/
done
exec java -cp "stubs/server/target/classes:stubs/server/target/lib/*" standin.server.Main run
