#!/usr/bin/env bash
# Stand-in for vCenter: `vcsim.sh start` installs what it needs, builds main.go and starts it in the
# background until it answers; `vcsim.sh stop` stops it by its process id.
# Settings: VCSIM_PORT (8989), VCSIM_USER (user) and VCSIM_PASSWORD (pass), the only login accepted.
set -euo pipefail
cd "$(dirname "$0")"
export VCSIM_PORT=${VCSIM_PORT:-8989} VCSIM_USER=${VCSIM_USER:-user} VCSIM_PASSWORD=${VCSIM_PASSWORD:-pass}
packages="golang-go golang-github-vmware-govmomi-dev golang-github-google-uuid-dev"
case "${1:-}" in
start)
	if ! dpkg -s $packages >/dev/null 2>&1; then
		apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $packages
	fi
	GO111MODULE=off GOPATH=/usr/share/gocode GOCACHE=${GOCACHE:-/tmp/vcsim-gocache} go build -o vcsim .
	./vcsim > vcsim.log 2>&1 &
	echo $! > vcsim.pid
	for _ in $(seq 60); do
		if (exec 3<>/dev/tcp/127.0.0.1/$VCSIM_PORT) 2>/dev/null; then cat vcsim.log; exit 0; fi
		sleep 1
	done
	cat vcsim.log >&2
	exit 1 ;;
stop)
	kill "$(cat vcsim.pid)" && rm -f vcsim.pid ;;
*)
	echo "usage: $0 start|stop" >&2
	exit 1 ;;
esac
