#!/bin/sh
# Builds the suite and opens a JAD of examples/ (the manager's by default) in
# MicroEmulator's phone window, with FileConnection; file:///E:/ is the folder
# ~/.microemulator/filesystem/E:
set -e
cd "$(dirname "$0")"
mkdir -p "$HOME/.microemulator/filesystem/E:"
mvn -q install -DskipTests
exec mvn -q -pl examples exec:exec -Djad="${1:-manager.jad}"
