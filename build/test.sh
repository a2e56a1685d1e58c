#!/bin/bash
# Installs what is missing, builds the plug-in and its stand-ins and runs every test inside an
# Eclipse 4.26 workbench (under $DISPLAY, or an Xvfb of its own when there is none).
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
. build/display.sh
mvn -B -Dt4p.arch="$(uname -m)" clean verify "$@"
