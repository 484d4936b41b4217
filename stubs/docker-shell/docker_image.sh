#!/bin/sh
# Stand-in for the container engine (there is no Docker engine here): takes the place of the
# script that tells the image of a user's containers; prints the image of each container that
# docker_start.sh recorded for the user (img_<user>, img_<user>_<n>).
# usage: docker_image.sh <user>
state="$(cd "$(dirname "$0")" && pwd)/containers"
for f in "$state/img_$1" "$state"/img_"$1"_*; do
	[ -f "$f" ] && sed -n 's/^image=//p' "$f"
done
exit 0
