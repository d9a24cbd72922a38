#!/bin/bash
# The start: boots the app under Robolectric and reads commands from stdin (see README).
# Surefire runs the test in its own JVM, with pom.xml's argLine (the native library, and the notice
# hosts through stubs/jsonhost as for the tests); Maven's own steps would read stdin, so it gets
# none, and the commands reach the app through a FIFO instead.
cd "$(dirname "$0")/.."
fifo=$(mktemp -u /tmp/fotoclip-start.XXXXXX)
mkfifo "$fifo"
trap 'rm -f "$fifo"' EXIT
commands="-Dstart.commands=$fifo"
case " $* " in *" -Dstart.commands="*) commands= ;; esac
mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false $commands "$@" </dev/null &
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
