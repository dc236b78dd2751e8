#!/usr/bin/env bash
# Starts the program here: prosody (the XMPP server), then the host stand-in (Robolectric), which
# starts the backend stand-in and launches the app's launcher activity.
set -eu
cd "$(dirname "$0")/../.."
bash stubs/prosody/start.sh
mvn -B -q test -Dtest=wxhost.AppStart -Dsurefire.failIfNoSpecifiedTests=false
