#!/usr/bin/env bash
# Builds the MIDlet when needed and starts it in MicroEmulator's window, on a phone file system
# under ~/.microemulator/filesystem: c/ is the phone memory, e/ the memory card. It ends with the
# emulator.
set -e
cd "$(dirname "$0")"
jar=target/NokiaThemeBuilder.jar
if [ ! -f "$jar" ] || [ -n "$(find pom.xml src stubs/java -newer "$jar" -print -quit)" ]; then
	mvn -q -B package -DskipTests
fi

fs="$HOME/.microemulator/filesystem"
mkdir -p "$fs/e"
phone=()
for dir in photos:Rasmlar videos:Videolar music:Musiqa themes:Temalar graphics:Grafika \
		tones:Ohanglar recordings:Yozuvlar; do
	mkdir -p "$fs/c/${dir%%:*}"
	phone+=("-Dfileconn.dir.${dir%%:*}=file:///c/${dir%%:*}/" "-Dfileconn.dir.${dir%%:*}.name=${dir##*:}/")
done
phone+=("-Dfileconn.dir.memorycard=file:///e/" "-Dfileconn.dir.memorycard.name=Xotira kartasi/")

# The portal and report server stand-in, on this machine; the phone reaches it as its HTTP proxy.
# Sent error reports are appended to stubs/reports.txt.
mkfifo target/portal.port 2>/dev/null || true
java -cp target/NokiaThemeBuilder-stubs.jar stubs.PortalServer 0 stubs/portal stubs/reports.txt \
	> target/portal.port &
portal=$!
trap 'kill $portal' EXIT
read -r port < target/portal.port

java "${phone[@]}" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
	-cp "target/NokiaThemeBuilder-stubs.jar:$(cat target/emulator.classpath)" \
	org.microemu.app.Main --logCallLocation false --quit --impl org.microemu.cldc.file.FileSystem "$@" \
	--appclasspath "$jar" --propertiesjad target/classes/META-INF/MANIFEST.MF NokiaThemeBuilder
