# Stand-in for the phone: shared helpers of the commands in stubs/bin. The phone's state lives in
# $DEVICE_STATE: props (key=value), packages (name state version cert), root (present when
# rooted), boot (IMS_enable loaded by the modem at the last boot), reboots, efs/ (modem EFS) and
# fs/ (the phone's absolute paths).
S=${DEVICE_STATE:?DEVICE_STATE is not set}
DEVICE_STUBS=$(cd "$(dirname "$0")/.." 2>/dev/null && pwd)
[ -f "$DEVICE_STUBS/device.sh" ] || DEVICE_STUBS=$(cd "$(dirname "$0")" && pwd)
export DEVICE_STATE DEVICE_STUBS
RESTRICTIONS="$S/fs/data/system/users/0/package-restrictions.xml"
CC_DIR="$S/fs/data/user_de/0/com.android.phone/files"

prop() { sed -n "s/^$1=//p" "$S/props" | tail -n 1; }
set_prop() {
  grep -v "^$1=" "$S/props" > "$S/props.tmp" || true
  printf '%s=%s\n' "$1" "$2" >> "$S/props.tmp"
  mv "$S/props.tmp" "$S/props"
}
# Prints "state version cert" of an installed package; fails when it is absent.
pkg() { awk -v p="$1" '$1 == p { print $2, $3, $4; f = 1 } END { exit !f }' "$S/packages"; }
pkg_enabled() { [ "$(pkg "$1" | cut -d' ' -f1)" = enabled ]; }
set_pkg() {
  awk -v p="$1" '$1 != p' "$S/packages" > "$S/packages.tmp"
  [ -z "$2" ] || echo "$1 $2 $3 $4" >> "$S/packages.tmp"
  mv "$S/packages.tmp" "$S/packages"
}
# package-restrictions.xml is rewritten with a newer mtime, as the package manager does.
flush_restrictions() {
  OLD=$(stat -c %Y "$RESTRICTIONS" 2>/dev/null || echo 0)
  mkdir -p "$(dirname "$RESTRICTIONS")"
  awk '$2 == "disabled" { print "<pkg name=\"" $1 "\" enabled=\"3\" />" }' "$S/packages" > "$RESTRICTIONS"
  touch -d "@$((OLD + 1))" "$RESTRICTIONS"
}
efs() { cat "$S/efs/$1" 2>/dev/null || echo 00; }
# The IMS app that serves the phone: the official one first, then the ROM-bundled one.
active_ims() {
  for IMSP in org.beldanex.qcom32ims com.passport.volte; do
    if pkg_enabled "$IMSP"; then echo "$IMSP"; return 0; fi
  done
  return 1
}
# Registration needs a loaded SIM, IMS_enable=01 loaded at boot and an active IMS app; the
# official app also needs its CarrierConfig override.
ims_registered() {
  case "$(prop gsm.sim.state)" in *LOADED*) ;; *) return 1 ;; esac
  [ "$(cat "$S/boot" 2>/dev/null)" = 01 ] || return 1
  IMSP=$(active_ims) || return 1
  [ "$IMSP" = com.passport.volte ] || ls "$CC_DIR/carrierconfig-$IMSP-"*.xml >/dev/null 2>&1
}
radio_metrics() {
  if ims_registered; then R=1; else R=0; fi
  echo "pdp_connected=$R reg_status=$((R * 2)) legacy_reg=0 voip=$((R * 2)) voip_rat=$((R * 14)) test_mode=0"
}
