-- Stand-in for the maker's server's part in chat pictures and voice clips: the app sends a picture
-- as "<path>@@<Base64>" (body_type 3) and a voice clip as "<seconds>@<Base64>" (body_type 2); this
-- module stores the file before the message goes on, puts "<url>" / "<seconds>@<url>" into the body
-- and serves the files over prosody's HTTP server (GET <wx_files_url><name>).
local base64 = require "util.encodings".base64;
local uuid = require "util.uuid".generate;
local lfs = require "lfs";

module:depends("http");

local dir = module:get_option_string("wx_files_dir", prosody.paths.data .. "/wx_files");
local base_url = module:get_option_string("wx_files_url", "http://localhost:5280/wx_files/");
-- prosody does not create its data directory until it first stores something: make it first
lfs.mkdir(prosody.paths.data);
lfs.mkdir(dir);

local PROPERTIES = "http://www.jivesoftware.com/xmlns/xmpp/properties";

-- the value of smack's message property "body_type"
local function body_type(stanza)
	local properties = stanza:get_child("properties", PROPERTIES);
	if not properties then return nil; end
	for property in properties:childtags("property") do
		if property:get_child_text("name") == "body_type" then
			return property:get_child_text("value");
		end
	end
end

local function store(data, extension)
	local bytes = base64.decode((data:gsub("%s", "")));
	if not bytes or #bytes == 0 then return nil; end
	local name = uuid() .. extension;
	local file = io.open(dir .. "/" .. name, "wb");
	if not file then return nil; end
	file:write(bytes);
	file:close();
	return base_url .. name;
end

local function rewrite(event)
	local stanza = event.stanza;
	local body = stanza:get_child("body");
	local text = body and body:get_text();
	if not text then return; end
	local kind, url = body_type(stanza);
	if kind == "3" then
		local data = text:match("@@(.*)$");
		url = data and store(data, ".jpg");
	elseif kind == "2" then
		local seconds, data = text:match("^(%d+)@(.*)$");
		url = data and not data:match("^https?:") and store(data, ".amr");
		url = url and seconds .. "@" .. url;
	end
	if url then
		body[1] = url;
		module:log("info", "chat file stored: %s", url);
	end
end

module:hook("pre-message/bare", rewrite, 10);
module:hook("pre-message/full", rewrite, 10);

module:provides("http", {
	route = {
		["GET /*"] = function(event, name)
			if not name or name:find("/", 1, true) or name:find("..", 1, true) then return 404; end
			local file = io.open(dir .. "/" .. name, "rb");
			if not file then return 404; end
			local data = file:read("*a");
			file:close();
			event.response.headers.content_type = name:match("%.jpg$") and "image/jpeg" or "audio/amr";
			return data;
		end;
	};
});
