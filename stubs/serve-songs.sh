#!/bin/sh
# Stand-in for the song server, which can't be had here: serves the silent placeholder tracks in
# stubs/songs on 127.0.0.1 (port 8765 unless one is given), where res/values/arrays.xml points.
cd "$(dirname "$0")/songs" && exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1
