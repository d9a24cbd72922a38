#!/bin/sh
# Sets up and starts the stand-in NAS (Debian's smbd) on 127.0.0.1:445.
# Run as root. Needs the Debian packages samba and smbclient (the script does
# not install them: apt-get install -y samba smbclient libsmbclient-dev).
# Safe to run again: a running instance is stopped and started anew.
#   share  : photo  -> /srv/fotoclip-nas/photo
#   user   : fotoclip / fotoclip   (guest logon is allowed, the share is not)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
CONF="$HERE/smb.conf"
STATE=/var/lib/fotoclip-nas
SHARE_DIR=/srv/fotoclip-nas/photo
NAS_USER=fotoclip
NAS_PASS=fotoclip

mkdir -p "$STATE/lock" "$STATE/state" "$STATE/cache" "$STATE/private" \
         "$STATE/run" "$STATE/ncalrpc" "$STATE/log" "$SHARE_DIR"
chmod 700 "$STATE/private"

# The Unix account the share's files belong to, and its SMB password.
id -u "$NAS_USER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$NAS_USER"
chown "$NAS_USER:" "$SHARE_DIR"
printf '%s\n%s\n' "$NAS_PASS" "$NAS_PASS" | smbpasswd -c "$CONF" -s -a "$NAS_USER" >/dev/null 2>&1

# smbd (and the RPC helper it starts on demand): stop the ones started earlier,
# found by their pid files, then start smbd again.
for name in smbd samba-dcerpcd; do
    pid=$(cat "$STATE/run/$name.pid" 2>/dev/null || true)
    if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
        kill "$pid"
        i=0
        while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
    fi
done
smbd -D -s "$CONF"

# Wait until it answers on 445.
i=0
until smbclient -s "$CONF" -N -L 127.0.0.1 >/dev/null 2>&1; do
    i=$((i+1))
    if [ $i -ge 100 ]; then echo "smbd did not come up; see $STATE/log/smbd.log" >&2; exit 1; fi
    sleep 0.1
done

# (Further stand-in services, e.g. the UDP discovery responder, start here.)

# The discovery responder (stubs/discovery) on 127.0.0.1:51066, in the background; the one
# started earlier, found by its pid file, is stopped first.
pid=$(cat "$STATE/run/discovery.pid" 2>/dev/null || true)
if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    i=0
    while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
fi
nohup java "$HERE/../discovery/DiscoveryResponder.java" 51066 >"$STATE/log/discovery.log" 2>&1 &
echo $! >"$STATE/run/discovery.pid"

echo "NAS: smb://127.0.0.1/photo user $NAS_USER password $NAS_PASS"
echo "share path: $SHARE_DIR"
echo "discovery: udp 127.0.0.1:51066 (set -Dmagicalfinder.destination=127.0.0.1:51066)"
