#!/bin/sh
# Sets up the stand-in for the platform installation (the sample installation of stubs/installation)
# afresh in target/installation and starts the real Apache Tomcat 9 over it, with preflight.war
# beside the installation's own web apps, on Tomcat's default port 8080.
# Usage: sh stubs/start.sh           Derby embedded
#        sh stubs/start.sh server    Derby in server mode (its network server stops when Tomcat stops)
set -e
cd "$(dirname "$0")/.."
mvn -B package
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
rm -rf target/installation
java -cp "$cp" sample.SampleInstallation target/installation
mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory=target
tar -xzf target/tomcat-9.0.98.tar.gz -C target/installation/tomcat --strip-components=1
cp target/preflight.war target/installation/tomcat/webapps/
if [ "$1" = server ]; then
	sed -i 's/^derby.mode=.*/derby.mode=server/' target/installation/tomcat/webapps/mrcwebgui/WEB-INF/tool.properties
	java -Dderby.system.home="$PWD/target/installation/derby/bin" -cp "$cp" org.apache.derby.drda.NetworkServerControl start -noSecurityManager &
	derby=$!
	trap 'kill $derby' EXIT
	trap 'exit' INT TERM
fi
target/installation/tomcat/bin/catalina.sh run
