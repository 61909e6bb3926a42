-- Prosody for the IM tests, run from the project root (IMTest starts it the same way):
--   mkdir -p target/prosody; PROSODY_PORT=15222 prosody -F --config src/test/resources/prosody/prosody.cfg.lua
-- Loopback only, plain authentication without TLS, in-band registration; data, pid and log in target/prosody.
data_path = "target/prosody"
pidfile = "prosody.pid"
log = { info = "target/prosody/prosody.log" }
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_PROSODY_PORT) or 15222 }
modules_enabled = { "roster", "saslauth", "register", "disco", "ping", "posix" }
modules_disabled = { "s2s", "tls" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
VirtualHost "localhost"
