#!/usr/bin/env bash
# Builds the app and the stand-ins (stubs/), then starts the app on them.
#   ./run.sh            the app as the first person (profile "default")
#   ./run.sh anna       a second copy as another person: its own Windows folders, preferences and device key
# Extra arguments after the profile go to the app (e.g. a drabenor:// link).
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
profile=${1:-default}
[ $# -gt 0 ] && shift

if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -Eq 'version "(2[1-9]|[3-9][0-9])'; then
    for jdk in /usr/lib/jvm/*; do
        if [ -x "$jdk/bin/javac" ] && "$jdk/bin/java" -version 2>&1 | grep -Eq 'version "(2[1-9]|[3-9][0-9])'; then JAVA_HOME=$jdk; fi
    done
fi
export JAVA_HOME

# The app, the DPAPI and room stand-ins (built by the app's build) and the transport/server stand-in.
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mvn -B -q -f stubs/standin/pom.xml package
export DRABENOR_STANDIN_HOME=${DRABENOR_STANDIN_HOME:-$HOME/.drabenor-standin}
standin=$DRABENOR_STANDIN_HOME
"$JAVA_HOME/bin/java" -jar stubs/standin/target/standin.jar prepare >/dev/null

# Each profile is one person: the per-user Windows folders, Java preferences and the transport's device key.
home=$root/target/profiles/$profile
mkdir -p "$home/local" "$home/roaming" "$home/prefs"
export LOCALAPPDATA=$home/local APPDATA=$home/roaming DRABENOR_STANDIN_DEVICE=$profile

exec "$JAVA_HOME/bin/java" \
    -Ddrabenor.transport.executable="$root/stubs/standin/bin/drabenor-transport-standin" \
    -Djavax.net.ssl.trustStore="$standin/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Djdk.net.hosts.file="$standin/hosts" \
    -Djna.library.path="$root/stubs/dpapi/build" \
    -Djava.util.prefs.userRoot="$home/prefs" \
    -cp "$root/target/windows-0.3.128.jar:$root/stubs/liveroom/build/classpath:$(cat target/classpath.txt)" \
    drabenor.windows.MainKt "$@"
