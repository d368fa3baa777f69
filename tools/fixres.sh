#!/bin/bash
# fixres.sh RESDIR : make AAR resources (compiled for aapt2) acceptable to Debian's aapt v1
r="$1"
# qualifiers for API 31+ need framework symbols newer than the API 29 framework-res
find "$r" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex ".*-v(3[1-9]|[4-9][0-9])(-.*)?$" -exec rm -rf {} +
find "$r" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
  -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
  -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
  -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
  -e 's|<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g'
find "$r" -name '*.xml' -path '*/layout*' -print0 | xargs -0 -r sed -i -E 's|"@id/|"@+id/|g'
