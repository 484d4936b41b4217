#!/bin/sh
# Stand-in for the container engine (there is no Docker engine here): takes the place of the
# script that runs a script file on the containers ip:port...; no container runs here, so it
# runs nothing and says so.
# usage: docker_mexec.sh <file> <ip:port>...
echo "Exception: stand-in for the container engine: no container runs here to execute $1"
exit 1
