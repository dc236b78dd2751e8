-- Prosody 0.12 configuration for running the app's XMPP server on this machine (plain text on
-- 127.0.0.1:5222, no TLS). Started by stubs/prosody/start.sh:
--   prosody --config "$PWD/prosody.cfg.lua" (from inside stubs/prosody)
-- Accounts are the users' phone numbers on "localhost" (created by in-band registration);
-- groups are MUC rooms on "flock.localhost".

daemonize = false
pidfile = "/tmp/wx-prosody/prosody.pid"
data_path = "/tmp/wx-prosody/data"
certificates = "/tmp/wx-prosody" -- no certificates: nothing here uses TLS
-- CI and the start command run as root in a container
run_as_root = true

-- log to the console (start.sh sends it to /tmp/wx-prosody/console.log)
log = { info = "*console" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
-- chat pictures and voice clips (mod_wx_files) are served over HTTP on this machine
http_interfaces = { "127.0.0.1" }
http_ports = { 5280 }
https_ports = { }
http_default_host = "localhost"
wx_files_url = "http://127.0.0.1:5280/wx_files/"
-- this directory (start.sh runs prosody here) holds mod_wx_files
plugin_paths = { ENV_PWD }

modules_enabled = {
	"saslauth"; -- authentication
	"roster"; -- contact lists
	"disco"; -- service discovery (finds the MUC component)
	"presence"; "message"; "iq";
	"offline"; -- keeps messages for users who are offline
	"register"; -- in-band registration (the backend creates accounts with it)
	"ping"; -- XMPP pings
	"time"; "version"; "uptime";
	"posix"; -- pidfile
	"wx_files"; -- stores the pictures and voice clips sent in chats, gives their URLs
}
modules_disabled = { "s2s"; "tls"; }

-- the app's client (smack 3.2.1) speaks neither TLS here nor SCRAM: PLAIN over plain text
allow_registration = true
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- a second login of the same account and resource replaces the first, whose client is told "conflict"
conflict_resolve = "kick_old"

VirtualHost "localhost"

Component "flock.localhost" "muc"
	-- the archive gives every group message a stanza-id (XEP-0359), the same live and in the
	-- history a member gets on joining, so the app stores each message once
	modules_enabled = { "muc_mam" }
	muc_log_expires_after = "1w"
	-- group rooms are created by their first occupant, open at once and kept while empty
	muc_room_locking = false
	muc_room_default_persistent = true
	muc_room_default_public = false
	muc_room_default_history_length = 50
	max_history_messages = 50
	restrict_room_creation = false
