#!/bin/sh
# Stand-in for the container engine (there is no Docker engine here): takes the place of the
# script that stops a user's container; drops the record that docker_start.sh made.
# usage: docker_stop.sh <user>
state="$(cd "$(dirname "$0")" && pwd)/containers"
name="img_$1"
if [ ! -e "$state/$name" ]; then
	echo "Error: No such container: $name"
	exit 1
fi
rm -f "$state/$name"
echo "$name"
