-- Prosody module of the app's XMPP server (stubs/prosody), two rules the app's XMPPService relies on:
-- 1. A chat message to an account that is not online comes back to the sender as type="error" with its
--    <body> kept: the error listener reads the body ("cmd:calling" there means the callee is offline).
--    Nothing is stored.
-- 2. A session replaced by a new login of the same resource is closed with a bare <conflict/> stream
--    error, no <text>: Smack 3.2.1 names a stream error after its last child, and XMPPService does not
--    reconnect only when that name is "conflict".
local st = require "util.stanza";

module:hook("message/offline/handle", function (event)
	local stanza = event.stanza;
	local reply = st.error_reply(stanza, "cancel", "service-unavailable"):reset();
	local body = stanza:get_child("body");
	if body then
		reply:add_child(st.clone(body));
	end
	event.origin.send(reply);
	return true;
end);

module:hook("pre-session-close", function (event)
	if type(event.reason) == "table" and event.reason.condition == "conflict" then
		event.reason = "conflict";
	end
end);
