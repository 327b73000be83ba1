#!/usr/bin/env bash
# Starts the example web app under the host's stand-in agent with the Weld 2 plug-in.
#   bash example/run.sh           builds the stand-in and the plug-in, compiles the app, serves it
#   bash example/run.sh compile   compiles the app's classes again, into the running app
set -e
cd "$(dirname "$0")/.."
compile() {
  javac -nowarn -cp "$(cat target/classpath.txt)" -d example/webapp/WEB-INF/classes $(find example/src -name '*.java')
}
if [ "$1" = compile ]; then
  compile
  exit
fi
mvn -q -f stubs/pom.xml install
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test \
  -DexcludeGroupIds=org.glassfish.main.web,org.glassfish.main.common,org.wildfly
compile
exec java -Dexample.port="${EXAMPLE_PORT:-8080}" --add-opens java.base/java.lang=ALL-UNNAMED \
  -javaagent:stubs/target/host-stub-1.0.jar=org.zeroturnaround.jrebel.weld2.Weld2Plugin \
  -cp "target/classes:$(cat target/classpath.txt)" example/Launcher.java example/webapp
