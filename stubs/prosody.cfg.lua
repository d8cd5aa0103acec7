-- The push server stand-in: Debian's prosody on 127.0.0.1:5222, plain XMPP (no TLS), for the
-- domain localhost. Started by stubs/push-server.sh.
pidfile = "/tmp/venus-prosody/prosody.pid"
data_path = "/tmp/venus-prosody"
certificates = "/etc/prosody/certs"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "ping", "offline", "posix" }
modules_disabled = { "tls", "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { info = "/tmp/venus-prosody/prosody.log" }

VirtualHost "localhost"
