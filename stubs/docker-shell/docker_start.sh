#!/bin/sh
# Stand-in for the container engine (there is no Docker engine here): takes the place of the
# script that starts a user's container. It runs nothing: it records the container img_<user>
# (image ralbetix) with its settings in containers/ beside this script, and the node server that
# the image would start in it on <port>. The stand-in docker command, docker_image.sh and
# docker_stop.sh answer from that record.
# usage: docker_start.sh <user> <mem> <cpu> <home> <port> <share> <newMem> <mem> <mem>
state="$(cd "$(dirname "$0")" && pwd)/containers"
if [ $# -lt 6 ]; then
	echo "Error: docker_start.sh <user> <mem> <cpu> <home> <port> <share> ..."
	exit 1
fi
name="img_$1"
if [ -e "$state/$name" ]; then
	echo "Error: container name $name is already in use"
	exit 1
fi
mkdir -p "$state"
{
	echo "image=ralbetix"
	echo "mem=$2"
	echo "cpu=$3"
	echo "home=$4"
	echo "port=$5"
	echo "share=$6"
	echo "proc=sh start.sh ServerConsole -p $5"
	echo "proc=java ServerConsole -p $5"
} > "$state/$name"
echo "$name started (stand-in record, nothing runs)"
