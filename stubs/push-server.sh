#!/usr/bin/env bash
# Starts the push server stand-in (Debian's prosody, config stubs/prosody.cfg.lua) with the
# accounts alice/secret1 and bob/secret2. Needs root; installs prosody when it is missing.
set -euo pipefail
cfg="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
if ! command -v prosody >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody
fi
mkdir -p /tmp/venus-prosody
chown prosody:prosody /tmp/venus-prosody
prosodyctl --config "$cfg" register alice localhost secret1
prosodyctl --config "$cfg" register bob localhost secret2
if ! prosodyctl --config "$cfg" status >/dev/null 2>&1; then
	prosodyctl --config "$cfg" start
fi
for i in $(seq 50); do
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
	sleep 0.2
done
echo "prosody did not start" >&2
exit 1
