#!/usr/bin/env bash
# Stand-in for the device's own files that the game uses by absolute path, made on this host:
# the system font KooUiActivity checks at launch (/system/fonts/DroidSansFallback.ttf, here a copy
# of a font the machine has, under the device's name) and the app's data folder that
# SaveScreenShot writes to (/data/data/<package>).
set -e
if [ ! -f /system/fonts/DroidSansFallback.ttf ]; then
  mkdir -p /system/fonts
  cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf /system/fonts/DroidSansFallback.ttf
fi
mkdir -p /data/data/com.quarovo.zaiyiqi_ucad
