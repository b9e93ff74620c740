#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): copies src/main/java into <build dir>/app-src, the build's
# source root, leaving out the files listed in tools/excluded-sources.txt (a path under src/main/java, a tab or
# spaces, then why it is left out). The list only shrinks.
set -euo pipefail
out=$1/app-src
rm -rf "$out"; mkdir -p "$out"
grep -vE '^\s*(#|$)' tools/excluded-sources.txt | awk '{print $1}' > "$1/excluded-paths.txt" || true
tar -C src/main/java --no-wildcards --anchored -X "$1/excluded-paths.txt" -cf - com | tar -C "$out" -xf -
echo "sources: $(find "$out" -type f | wc -l) files built, $(wc -l < "$1/excluded-paths.txt") left out"
