#!/bin/sh
# Stand-in for the container engine (there is no Docker engine here): takes the place of the
# script that makes a user's home folder for the containers; makes the folder.
# usage: docker_mkdir.sh <home>
if [ -z "$1" ]; then
	echo "Error: docker_mkdir.sh <home>"
	exit 1
fi
mkdir -p "$1" || { echo "Error: cannot make $1"; exit 1; }
