#!/bin/bash
# Makes a test PKI and a software card for the card stand-in (lv.eme.pkcs11.SoftCard), with openssl:
#   <dir>/ca/     test CA (ca.key, ca.cer, openssl.cnf, index.txt), its CRL ca.crl, the time-stamping
#                 unit's key tsa.p12 (password "tsa") and "port": what standin.PkiServer serves
#   <dir>/trust/  ca.cer: the CA folder for the setting trust.dir
#   <dir>/card/   the card for the setting card.dir: PIN 1 = authentication key (auth.p12, auth.cer),
#                 PIN 2 = signing key (sign.p12, sign.cer), the same keys under the PUK (*-puk.p12),
#                 card.properties (label, serial, PIN lengths and tries)
#   <dir>/eparaksts.properties   card.dir, trust.dir, tsp.responder.url
# The certificates name (AIA) the OCSP responder http://127.0.0.1:<port>/ocsp and the CA certificate
# http://127.0.0.1:<port>/ca.cer, and (CRL distribution points) file:<dir>/ca/ca.crl then
# http://127.0.0.1:<port>/crl; standin.PkiServer <dir>/ca answers those and the time-stamp URL.
#
# Usage: stubs/make-test-card.sh <dir> [port] [home]
#   port  default 9180; home: also writes <home>/.euso/security/eparaksts.properties, where the
#         program finds the settings (other lines of an existing file are kept)
#   PINs: PIN1=1234 PIN2=123456 PUK=12345678, NAME="Anna Testa"; override them in the environment.
#   EXPIRED=1 makes card certificates that expired yesterday.
#   DAYS_LEFT=<n> makes card certificates that expire in n days (e.g. 20: the expiry reminder).
# Revoke a card certificate (then the CRL is made again; PkiServer reads both on each request):
#        stubs/make-test-card.sh --revoke <dir> sign|auth
set -e

crl() {
	openssl ca -config "$1/ca/openssl.cnf" -gencrl -crldays 30 -out "$1/ca/ca.crl.pem" 2>/dev/null
	openssl crl -in "$1/ca/ca.crl.pem" -outform DER -out "$1/ca/ca.crl"
}

if [ "$1" = "--revoke" ]; then
	D=$(cd "$2" && pwd)
	openssl ca -config "$D/ca/openssl.cnf" -revoke "$D/ca/$3.pem" 2>/dev/null
	crl "$D"
	echo "revoked $D/card/$3.cer"
	exit 0
fi

[ -n "$1" ] || { sed -n '2,24p' "$0"; exit 1; }
mkdir -p "$1"
D=$(cd "$1" && pwd)
PORT=${2:-9180}
HOMEDIR=$3
PIN1=${PIN1:-1234}
PIN2=${PIN2:-123456}
PUK=${PUK:-12345678}
NAME=${NAME:-Anna Testa}
GIVEN=${NAME%% *}
SUR=${NAME#* }
URL=http://127.0.0.1:$PORT
rm -rf "$D/ca" "$D/trust" "$D/card"
mkdir -p "$D/ca/issued" "$D/trust" "$D/card"
cd "$D/ca"
echo "$PORT" > port
: > index.txt
echo 1000 > serial
echo 1000 > crlnumber
cat > openssl.cnf <<EOF
[ ca ]
default_ca = test_ca
[ test_ca ]
dir = $D/ca
database = \$dir/index.txt
new_certs_dir = \$dir/issued
serial = \$dir/serial
crlnumber = \$dir/crlnumber
certificate = \$dir/ca.cer
private_key = \$dir/ca.key
default_md = sha256
default_days = 730
default_crl_days = 30
policy = any
unique_subject = no
copy_extensions = none
email_in_dn = no
preserve = yes
[ any ]
countryName = optional
organizationName = optional
serialNumber = optional
givenName = optional
surname = optional
commonName = supplied
[ req ]
distinguished_name = dn
string_mask = utf8only
utf8 = yes
[ dn ]
[ ca_ext ]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[ sign_ext ]
keyUsage = critical,nonRepudiation
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
authorityInfoAccess = OCSP;URI:$URL/ocsp,caIssuers;URI:$URL/ca.cer
crlDistributionPoints = URI:file://$D/ca/ca.crl,URI:$URL/crl
[ auth_ext ]
keyUsage = critical,digitalSignature,keyEncipherment
extendedKeyUsage = clientAuth,emailProtection
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
authorityInfoAccess = OCSP;URI:$URL/ocsp,caIssuers;URI:$URL/ca.cer
crlDistributionPoints = URI:file://$D/ca/ca.crl,URI:$URL/crl
[ tsa_ext ]
keyUsage = critical,digitalSignature
extendedKeyUsage = critical,timeStamping
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
authorityInfoAccess = OCSP;URI:$URL/ocsp,caIssuers;URI:$URL/ca.cer
crlDistributionPoints = URI:file://$D/ca/ca.crl,URI:$URL/crl
EOF

Q() { openssl "$@" 2>/dev/null; }
Q genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out ca.key
Q req -config openssl.cnf -new -x509 -key ca.key -days 3650 -sha256 -extensions ca_ext \
	-subj "/C=LV/O=Test PKI/CN=Test CA $(date +%s)" -out ca.cer
openssl x509 -in ca.cer -outform DER -out "$D/trust/ca.cer"

DAYS=(-days 730)
[ "$EXPIRED" = 1 ] && DAYS=(-startdate "$(date -u -d '-400 days' +%Y%m%d%H%M%SZ)" -enddate "$(date -u -d '-1 day' +%Y%m%d%H%M%SZ)")
[ -n "$DAYS_LEFT" ] && DAYS=(-days "$DAYS_LEFT")
issue() { # name, extensions, subject, days...
	Q genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$1.key"
	Q req -config openssl.cnf -new -key "$1.key" -utf8 -subj "$3" -out "$1.csr"
	Q ca -config openssl.cnf -batch -notext -utf8 -extensions "$2" -in "$1.csr" -out "$1.pem" "${@:4}"
	rm "$1.csr"
}
SUBJ="/C=LV/serialNumber=PNOLV-010190-10000/givenName=$GIVEN/surname=$SUR/CN=$NAME"
issue auth auth_ext "$SUBJ" "${DAYS[@]}"
issue sign sign_ext "$SUBJ" "${DAYS[@]}"
issue tsa tsa_ext "/C=LV/O=Test PKI/CN=Test TSA" -days 3650
Q pkcs12 -export -inkey tsa.key -in tsa.pem -certfile ca.cer -name tsa -passout pass:tsa -out tsa.p12
rm tsa.key
crl "$D"

cd "$D/card"
SERIAL=TEST$(date +%s)
for t in auth sign; do
	[ $t = auth ] && P=$PIN1 || P=$PIN2
	openssl x509 -in "$D/ca/$t.pem" -outform DER -out $t.cer
	Q pkcs12 -export -inkey "$D/ca/$t.key" -in "$D/ca/$t.pem" -certfile "$D/ca/ca.cer" -name $t -passout "pass:$P" -out $t.p12
	Q pkcs12 -export -inkey "$D/ca/$t.key" -in "$D/ca/$t.pem" -certfile "$D/ca/ca.cer" -name $t -passout "pass:$PUK" -out $t-puk.p12
	rm "$D/ca/$t.key"
done
cat > card.properties <<EOF
label=Test card $NAME
serial=$SERIAL
pin.min.length=4
pin.max.length=12
pin.tries=3
puk.tries=10
EOF

cat > "$D/eparaksts.properties" <<EOF
card.dir=$D/card
trust.dir=$D/trust
tsp.responder.url=$URL/tsa
EOF
if [ -n "$HOMEDIR" ]; then
	P=$HOMEDIR/.euso/security/eparaksts.properties
	mkdir -p "$(dirname "$P")"
	[ -f "$P" ] && grep -v '^\(card\.dir\|trust\.dir\|tsp\.responder\.url\)=' "$P" > "$P.tmp" || : > "$P.tmp"
	cat "$P.tmp" "$D/eparaksts.properties" > "$P"; rm "$P.tmp"
	echo "settings written to $P"
fi
cat <<EOF
Test card: $D/card (serial $SERIAL, "$NAME"); PIN 1 $PIN1, PIN 2 $PIN2, PUK $PUK; test CA: $D/trust/ca.cer
The program reads card.dir, trust.dir, tsp.responder.url from ~/.euso/security/eparaksts.properties:
  mkdir -p ~/.euso/security && cat $D/eparaksts.properties >> ~/.euso/security/eparaksts.properties
OCSP, CRL, CA certificate and time-stamps:
  java -cp <program classpath> standin.PkiServer $D/ca      (listens on 127.0.0.1:$PORT)
EOF
