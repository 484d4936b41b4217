#!/bin/sh
# Stand-in for the container engine (there is no Docker engine here): takes the place of the
# script that runs a script file in a user's container. No container runs here, so it runs
# nothing and says so.
# usage: docker_exec.sh <file> <port>
echo "Exception: stand-in for the container engine: no container runs here to execute $1"
exit 1
