#!/bin/sh
# Regenerates src/main/resources/font.png + board_font.txt: DejaVu Sans Mono Bold 11 px
# (Debian fonts-dejavu-core), white on transparent, no anti-aliasing, 7x11 cells, chars 33..255.
# "all" instead of "font" also regenerates the board, the placeholder images and the silent MIDI files.
cd "$(dirname "$0")/.." && exec java -Djava.awt.headless=true tools/MakeResources.java "${1:-font}"
