#!/usr/bin/env bash
# Stand-in for the maker's OBR repository. Fills FOLDER with two stand-in bundles signed with
# stubs/Obriro-Systems.private, com.obriro.framework (stand-in for the maker's framework bundle)
# and com.obriro.workbench.demo, and a repository.xml listing them under
# cachehttp://127.0.0.1:PORT/. For the devenv run it adds com.obriro.devtool, stored without its
# version, and devenv.xml listing it under a stripversionsfile: uri with the version.
# Usage, after mvn package: stubs/make-bundles.sh FOLDER PORT
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
port=$2

# bundle SYMBOLIC-NAME VERSION FILE URI: writes the signed bundle and prints its resource line
bundle() {
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\n' "$1" "$2" > "$dir/manifest.txt"
	rm -f "$dir/$3"
	jar cfm "$dir/$3" "$dir/manifest.txt"
	rm "$dir/manifest.txt"
	java -cp "$root/target/security.jar" com.obriro.jar.signature.cli.Sign "$root/stubs/Obriro-Systems.private" "$dir/$3" > /dev/null
	echo "  <resource id=\"$1/$2\" symbolicname=\"$1\" presentationname=\"$1\" version=\"$2\" uri=\"$4\"/>"
}

{
	echo '<repository name="stand-in">'
	bundle com.obriro.framework 1.0.0 com.obriro.framework-1.0.0.jar "cachehttp://127.0.0.1:$port/com.obriro.framework-1.0.0.jar"
	bundle com.obriro.workbench.demo 1.0.0 com.obriro.workbench.demo-1.0.0.jar "cachehttp://127.0.0.1:$port/com.obriro.workbench.demo-1.0.0.jar"
	echo '</repository>'
} > "$dir/repository.xml"
{
	echo '<repository name="devenv">'
	bundle com.obriro.devtool 1.0.0 com.obriro.devtool.jar "stripversionsfile:$dir/com.obriro.devtool-1.0.0.jar"
	echo '</repository>'
} > "$dir/devenv.xml"
