#!/usr/bin/env bash
# Sourced: exports JAVA_HOME as the newest JDK of release 21 or later under /usr/lib/jvm
# (the machine's default java is 17; the build needs 21). A JAVA_HOME already at 21+ is kept.
release() { "$1/bin/java" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.specification.version = //p'; }
if [ -z "${JAVA_HOME:-}" ] || [ ! -x "$JAVA_HOME/bin/java" ] || [ "$(release "$JAVA_HOME")" -lt 21 ]; then
  JAVA_HOME=""
  best=0
  for dir in /usr/lib/jvm/*/; do
    dir=${dir%/}
    [ -x "$dir/bin/javac" ] || continue
    r=$(release "$dir")
    if [ -n "$r" ] && [ "$r" -ge 21 ] && [ "$r" -gt "$best" ]; then best=$r; JAVA_HOME=$dir; fi
  done
  [ -n "$JAVA_HOME" ] || { echo "no JDK 21 or newer under /usr/lib/jvm" >&2; return 1 2>/dev/null || exit 1; }
fi
export JAVA_HOME
export PATH="$JAVA_HOME/bin:$PATH"
