#!/bin/bash
# The start: boots the app under Robolectric and reads commands from stdin (see README).
# Maven runs the test in its own JVM (forkCount=0); Maven's own steps would read stdin, so it gets
# none, and the commands reach the app through a FIFO instead.
cd "$(dirname "$0")/.."
# the notice hosts through stubs/jsonhost, as pom.xml's jsonhost.args does for the tests
jsonhost="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18055 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=18055 -Djavax.net.ssl.trustStore=$PWD/stubs/jsonhost/jsonhost.p12 -Djavax.net.ssl.trustStorePassword=fotoclip -Dfile.encoding=UTF-8"
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$PWD/target/native -Djava.awt.headless=true $jsonhost"
fifo=$(mktemp -u /tmp/fotoclip-start.XXXXXX)
mkfifo "$fifo"
trap 'rm -f "$fifo"' EXIT
commands="-Dstart.commands=$fifo"
case " $* " in *" -Dstart.commands="*) commands= ;; esac
mvn -q test -Dtest=Start -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false \
    -Dsurefire.failIfNoSpecifiedTests=false $commands "$@" </dev/null &
mvn=$!
if [ -n "$commands" ]; then
    exec 3<&0
    cat <&3 >"$fifo" &
    cat=$!
fi
wait $mvn
rc=$?
[ -n "$commands" ] && kill $cat 2>/dev/null
exit $rc
