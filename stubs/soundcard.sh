#!/usr/bin/env bash
# Stand-in for the sound card: a PulseAudio daemon with two null sinks, which Java Sound reaches
# through ALSA's default device (libasound2-plugins). What is played into "mic" (pacat -d mic) is
# what Record captures, sample for sample (mic runs at the capture format); what the client plays
# goes to "speaker" (parecord -d speaker.monitor).
# No realtime threads and no CPU limiter: either can have the daemon killed on a busy virtual machine.
set -e
pulseaudio --check 2>/dev/null || pulseaudio -D --exit-idle-time=-1 --realtime=false --no-cpu-limit -n \
  --load=module-native-protocol-unix \
  --load="module-null-sink sink_name=mic format=s16le rate=8000 channels=1" \
  --load="module-null-sink sink_name=speaker"
pactl set-default-sink speaker
pactl set-default-source mic.monitor
