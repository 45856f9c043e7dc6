#!/usr/bin/env bash
# The device's system font that KooUiActivity checks at launch (/system/fonts/DroidSansFallback.ttf).
# On this host it is a copy of a font the machine has, under the device's name.
set -e
if [ ! -f /system/fonts/DroidSansFallback.ttf ]; then
  mkdir -p /system/fonts
  cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf /system/fonts/DroidSansFallback.ttf
fi
