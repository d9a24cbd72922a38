#!/bin/bash
# The start: boots the app under Robolectric and reads commands from stdin (see README).
# Maven runs the test in its own JVM (forkCount=0) so that stdin reaches it.
cd "$(dirname "$0")/.."
export MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$PWD/target/native -Djava.awt.headless=true"
exec mvn -q test -Dtest=Start -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false -Dsurefire.failIfNoSpecifiedTests=false "$@"
