#!/bin/bash
# Starts the Eclipse 4.26 IDE workbench with the plug-in (installed as a folder), the OpenEdge IDE
# stand-in bundle and the stand-in Progress runtime (DLC=stubs/progress), under $DISPLAY or an Xvfb
# of its own. usage: build/start.sh [-data WORKSPACE] [ECLIPSE_ARGS...]
#   without -data a fresh workspace is made; further arguments go to Eclipse, e.g.
#   -perspective de.evmevel.t4p.Perspective. WORK_DIR (default work/) holds the configuration and
#   the plug-in folder, kept between starts (the plug-in rewrites its plugin.xml there).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
work=$(readlink -m "${WORK_DIR:-work}")
workspace=""
if [ "${1:-}" = -data ]; then workspace=$(readlink -m "$2"); shift 2; fi
mkdir -p "$work"
[ -n "$workspace" ] || workspace=$(mktemp -d "$work/ws.XXXX")
bash build/setup.sh >/dev/null
# the plug-in and the OpenEdge stand-in, built from the sources as they are
mvn -B -q -Dt4p.arch="$(uname -m)" -DskipTests package
# the plug-in as a folder; a plugin.xml that the plug-in regenerated there is kept
plugin="$work/plugins/de.evmevel.t4p"
mkdir -p "$plugin" "$work/config"
unzip -q -o de.evmevel.t4p/target/de.evmevel.t4p-*.jar -x plugin.xml -d "$plugin"
unzip -q -n de.evmevel.t4p/target/de.evmevel.t4p-*.jar plugin.xml -d "$plugin"
bundles="$root/build/bundles"
framework=$(ls "$bundles"/eclipse-osgi-*.jar); launcher=$(ls "$bundles"/equinox-launcher-*.jar)
bsn() { if [ -d "$1" ]; then cat "$1/META-INF/MANIFEST.MF"; else unzip -p "$1" META-INF/MANIFEST.MF; fi |
	tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p'; }
list=""
# the four OSGi API bundles that Debian lacks, as the build's target took them from Maven Central
m2="$HOME/.m2/repository/org/osgi"
osgi="$m2/org.osgi.service.prefs/1.1.2/org.osgi.service.prefs-1.1.2.jar $m2/org.osgi.service.event/1.4.1/org.osgi.service.event-1.4.1.jar
	$m2/org.osgi.util.promise/1.2.0/org.osgi.util.promise-1.2.0.jar $m2/org.osgi.util.function/1.2.0/org.osgi.util.function-1.2.0.jar"
for f in "$bundles"/*.jar $osgi "$plugin" "$root"/stubs/openedge/target/com.openedge.pdt.text-*.jar; do
	case "$f" in "$framework"|"$launcher") continue;; esac
	case "$(bsn "$f")" in
		org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) s=@2:start;;
		org.eclipse.core.runtime) s=@start;;
		*) s="";;
	esac
	list="$list${list:+,}reference:file:$(readlink -f "$f")$s"
done
# no registry cache: the extensions of the plugin.xml that the plug-in rewrote are read at each start
cat > "$work/config/config.ini" <<EOC
osgi.framework=file:$framework
osgi.bundles.defaultStartLevel=4
osgi.configuration.cascaded=false
eclipse.noRegistryCache=true
eclipse.application=org.eclipse.ui.ide.workbench
osgi.bundles=$list
EOC
export DLC="$root/stubs/progress"
. build/display.sh
echo "workspace: $workspace  display: $DISPLAY"
java -jar "$launcher" -configuration "$work/config" -data "$workspace" -clean -consoleLog "$@"
