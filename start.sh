#!/usr/bin/env bash
# Builds the MIDlet when needed and starts it in MicroEmulator's window, on a phone file system
# under ~/.microemulator/filesystem: c/ is the phone memory, e/ the memory card.
set -e
cd "$(dirname "$0")"
jar=target/NokiaThemeBuilder.jar
if [ ! -f "$jar" ] || [ -n "$(find pom.xml src stubs -newer "$jar" -print -quit)" ]; then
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

exec java "${phone[@]}" -cp "target/NokiaThemeBuilder-stubs.jar:$(cat target/emulator.classpath)" \
	org.microemu.app.Main --logCallLocation false --quit --impl org.microemu.cldc.file.FileSystem "$@" \
	--appclasspath "$jar" --propertiesjad target/classes/META-INF/MANIFEST.MF NokiaThemeBuilder
