#!/bin/bash
# Tries remote signing (mobile app, e-seal, eID scan) against the service stand-in standin.TxService,
# with the test CA and card of stubs/make-test-card.sh and its standin.PkiServer (OCSP, CRL, time-stamps).
# Usage (from the repository's top, after a build): stubs/tx-standin.sh <dir> <home> [txPort] [pkiPort]
#   dir      the test PKI (made by make-test-card.sh when <dir>/ca is missing)
#   home     the program's home: gets ~/.euso/security/eparaksts.properties and the txHost preference
#   txPort   default 8443; pkiPort default 9180
#   CP: the classpath of standin.* (default: the build's install folder)
# Starts both servers in the background (their output in <dir>/*.log) and prints how to start the program.
set -e
[ -n "$2" ] || { sed -n '2,9p' "$0"; exit 1; }
TOP=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1" "$2"
D=$(cd "$1" && pwd); H=$(cd "$2" && pwd); TXPORT=${3:-8443}; PKIPORT=${4:-9180}
APP=$TOP/app/target/install/app
CP=${CP:-"$APP/signanywhere.jar:$APP/lib/*"}
[ -d "$D/ca" ] || bash "$TOP/stubs/make-test-card.sh" "$D" "$PKIPORT" "$H"
# the program's preference txHost (Java preferences of the user whose home is <home>)
cat > "$D/SetTxHost.java" <<'EOF'
public class SetTxHost {
	public static void main(String[] a) throws Exception {
		java.util.prefs.Preferences p = java.util.prefs.Preferences.userRoot().node("lv/synerix/signanywhere");
		p.put("txHost", a[0]);
		p.flush();
	}
}
EOF
java -Duser.home="$H" "$D/SetTxHost.java" "127.0.0.1:$TXPORT"
nohup java -cp "$CP" standin.PkiServer "$D/ca" "$(cat "$D/ca/port")" > "$D/pki.log" 2>&1 &
echo "PkiServer pid $!"
nohup java -cp "$CP" standin.TxService "$D/ca" "$TXPORT" > "$D/tx.log" 2>&1 &
echo "TxService pid $!"
for i in $(seq 30); do grep -q "mobile-ID login" "$D/tx.log" 2>/dev/null && break; sleep 1; done
cat "$D/tx.log"
cat <<EOF

start the program (its browser window trusts the test CA through the JVM's trust store):
  HOME=$H JDK_JAVA_OPTIONS="-Duser.home=$H -Djavax.net.ssl.trustStore=$D/ca/tx-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit" $TOP/signanywhere
test card: PIN 1 1234 (the eID card login), PIN 2 123456
EOF
