#!/bin/bash
# Installs the Debian packages that the build, the tests and the start need (when missing), then
# makes build/bundles, the folder of Eclipse 4.26 bundles that build/debian.target reads.
set -euo pipefail
cd "$(dirname "$0")/.."
packages="xvfb openbox python3 unzip maven \
  libeclipse-ui-ide-application-java libeclipse-ui-ide-java libeclipse-ui-editors-java \
  libeclipse-jface-text-java libswt-gtk-4-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni \
  libeclipse-ui-navigator-resources-java libeclipse-emf-ecore-change-java \
  libequinox-event-java libequinox-launcher-java libfelix-scr-java \
  libbatik-java libcommons-jxpath-java libservlet-api-java libjna-java libjna-platform-java \
  libxz-java libatinject-jsr330-api-java libgeronimo-annotation-1.3-spec-java libicu4j-java \
  libxml-commons-external-java junit4 libhamcrest-java"
missing=$(dpkg-query -W -f='${Package} ${Status}\n' $packages 2>/dev/null | grep -v ' installed$' | cut -d' ' -f1 || true)
for p in $packages; do dpkg-query -W "$p" >/dev/null 2>&1 || missing="$missing $p"; done
if [ -n "$(echo $missing)" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing >/dev/null
fi
python3 build/make-bundles-dir.py
