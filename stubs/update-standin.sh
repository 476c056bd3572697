#!/bin/bash
# Tries the update job against the update-service stand-in (standin.UpdateService), from an install
# laid out as the program's InstallDirResolver and AppInstaller expect on Linux:
#   <root>/bin/<bundle>            start script (what AppInstaller runs for -update / -cleanup)
#   <root>/lib/app/signanywhere.jar, lib/app/lib/*.jar, lib/app/javafx/*.jar
# Usage: stubs/update-standin.sh <appDir> <workDir> [newVersion] [forceAfter yyyy-MM-dd]
#   appDir: a built app folder (signanywhere.jar + lib/ + javafx/), e.g. app/target/install/app
#   makes <workDir>/install/security (the installed program), <workDir>/site (the signed release of
#   newVersion, default 1.0.1) and prints the commands to serve it and to start the program with
#   appUpdateURI pointing at it. Run from the repository's top.
set -e
APP=$(cd "$1" && pwd); WORK=$2; NEW=${3:-1.0.1}; FORCE=$4
BUNDLE=security; PLATFORM=linux64
CP="$APP/signanywhere.jar:$APP/lib/*"
rm -rf "$WORK"; mkdir -p "$WORK/install/$BUNDLE/bin" "$WORK/install/$BUNDLE/lib" "$WORK/new" "$WORK/site"
WORK=$(cd "$WORK" && pwd)
cp -r "$APP" "$WORK/install/$BUNDLE/lib/app"
cat > "$WORK/install/$BUNDLE/bin/$BUNDLE" <<'SH'
#!/bin/sh
D="$(cd "$(dirname "$0")/.." && pwd)/lib/app"
exec java -Dprism.order=sw --module-path "$D/javafx" --add-modules javafx.controls,javafx.web,javafx.swing,javafx.media \
  -cp "$D/signanywhere.jar:$D/lib/*" lv.synerix.signanywhere.SignAnywhere "$@"
SH
chmod +x "$WORK/install/$BUNDLE/bin/$BUNDLE"
OLD=$(unzip -p "$APP/signanywhere.jar" signanywhere.properties.xml | sed -n 's|.*"product.version">\([^<]*\)<.*|\1|p')
# the new version: the same program with product.version raised
cp -r "$WORK/install/$BUNDLE" "$WORK/new/$BUNDLE"
mkdir -p "$WORK/props"
unzip -p "$APP/signanywhere.jar" signanywhere.properties.xml \
  | sed "s|\"product.version\">[^<]*<|\"product.version\">$NEW<|" > "$WORK/props/signanywhere.properties.xml"
jar --update --file "$WORK/new/$BUNDLE/lib/app/signanywhere.jar" -C "$WORK/props" signanywhere.properties.xml
java -cp "$CP" standin.UpdateService release "$WORK/site" "$WORK/new/$BUNDLE" $BUNDLE $PLATFORM "$NEW" \
  from="$OLD" ${FORCE:+forceAfter=$FORCE} key=stubs/testdata/update/update-key.jks
rm -rf "$WORK/new" "$WORK/props"
echo
echo "serve:  java -cp '$CP' standin.UpdateService serve $WORK/site 8077"
echo "start:  $WORK/install/$BUNDLE/bin/$BUNDLE   (with pref appUpdateURI=http://127.0.0.1:8077/)"
