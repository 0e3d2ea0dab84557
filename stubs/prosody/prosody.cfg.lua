-- The XMPP server of the app's call signalling: config for Debian's prosody, run by stubs/prosody/start,
-- which sets XMPP_HOST, XMPP_PORT, XMPP_DOMAIN from src/main/res/raw/realm_properties and PROSODY_DIR.
-- Loopback c2s only, plain auth without TLS, in-band registration, no offline storage, no s2s.
run_as_root = true
data_path = ENV_PROSODY_DIR
pidfile = ENV_PROSODY_DIR .. "/prosody.pid"
log = { info = ENV_PROSODY_DIR .. "/prosody.log" }
certificates = ENV_PROSODY_DIR
plugin_paths = { ENV_PROSODY_CONF }

interfaces = { ENV_XMPP_HOST }
c2s_interfaces = { ENV_XMPP_HOST }
c2s_ports = { tonumber(ENV_XMPP_PORT) }

modules_enabled = { "roster", "saslauth", "disco", "ping", "register", "signalling" }
modules_disabled = { "offline", "s2s", "s2s_auth_certs" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true

VirtualHost (ENV_XMPP_DOMAIN)
