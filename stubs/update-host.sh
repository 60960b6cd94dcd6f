#!/usr/bin/env bash
# Stand-in for the update host: a static file host that serves raw/horizonsUpdate,
# the update info {"horizonsMD":"<md5>"} for the release jar given, on 127.0.0.1.
# Usage: bash stubs/update-host.sh RELEASE.jar PORT
set -euo pipefail
root=$(mktemp -d)
mkdir "$root/raw"
printf '{"horizonsMD":"%s"}' "$(md5sum "$1" | cut -d' ' -f1)" > "$root/raw/horizonsUpdate"
cd "$root"
exec python3 -m http.server "$2" --bind 127.0.0.1
