#!/usr/bin/env bash
# Starts the bootstrapper against stand-ins on localhost (see README "Try it"):
#   the update server     python3 -m http.server over target/stubs/www, port 8471
#   the crash-report one  java stubs/CrashReportServer.java, HTTPS port 2000
#   the launcher agent    stubs/LauncherAgent.java, built into agent.jar
#
#   bash stubs/run.sh           no agent installed: crash file and crash dialog
#   bash stubs/run.sh --agent   the stand-in agent already in the launcher directory
set -euo pipefail
cd "$(dirname "$0")/.."
work=target/stubs
rm -rf "$work"
mkdir -p "$work/classes" "$work/www/SeldeVia/launcher/linux"

mvn -B -q package -DskipTests
javac -d "$work/classes" stubs/LauncherAgent.java
jar --create --file "$work/agent.jar" --main-class LauncherAgent -C "$work/classes" .

# The update server's files. No launcherManifest-linux.txt.sig: no key but the real server's
# verifies, so the bootstrapper refuses this manifest and goes on with the agent on disk.
cp "$work/agent.jar" "$work/www/SeldeVia/launcher/linux/agent.jar"
echo "launcher/agent.jar SHA256: $(sha256sum "$work/agent.jar" | cut -d' ' -f1)" > "$work/www/launcherManifest-linux.txt"

keytool -genkeypair -keystore "$work/localhost.p12" -storepass changeit -alias localhost \
    -keyalg EC -dname CN=localhost -ext SAN=dns:localhost -validity 2

python3 -m http.server 8471 --bind 127.0.0.1 --directory "$work/www" > "$work/update-server.log" 2>&1 &
pids=$!
trap 'kill $pids 2>/dev/null' EXIT
java stubs/CrashReportServer.java "$work/localhost.p12" changeit "$work/crash-reports-received.txt" &
pids="$pids $!"
for port in 8471 2000; do
    for _ in $(seq 100); do
        (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
        sleep 0.2
    done
done

# The data directory stays under target/stubs: with user.home set to the JDK, LauncherPaths
# takes its per-user branch, under XDG_DATA_HOME.
data="$PWD/$work/data/SeldeVia"
if [ "${1:-}" = --agent ]; then
    mkdir -p "$data/launcher"
    cp "$work/agent.jar" "$data/launcher/agent.jar"
fi
status=0
authServerAddress=localhost XDG_DATA_HOME="$PWD/$work/data" java \
    -Duser.home="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" \
    -Djavax.net.ssl.trustStore="$work/localhost.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -cp stubs:target/bootstrapper.jar com.seldevia.SCLauncher.bootstrap.BootstrapMain || status=$?
sleep 1 # the agent runs on its own
echo "bootstrapper exited with $status; data directory $data:"
ls -R "$data"
if [ -f "$data/agent.log" ]; then cat "$data/agent.log"; fi
exit "$status"
