#!/bin/sh
# Stand-in for the MelneTra launcher (stubs/standin), run as `<-Dmelnetra.launcher> --add-account`. It reads shell
# assignments from $LAUNCHER_STATE (default: this script's path + ".state"; variables already in the environment
# work too):
#   WAIT=<s>      sign-in window open this long first (the mod's cancel ends the script)
#   ERROR=<msg>   fail: "MELNETRA-ERROR: <msg>" on stderr, exit 1
#   UUID, NAME, TOKEN (a refresh token from SignInServer.refreshToken), CONFIG_DIR (the mod's config folder):
#                 add the account to accounts.json as the active one, store the token in
#                 CONFIG_DIR/melnetra/accounts-secrets.json, exit 0
#   LAUNCHER_DIR  folder of accounts.json (default $XDG_DATA_HOME or ~/.local/share, + /de.melnetra.launcher)
state=${LAUNCHER_STATE:-$0.state}
[ -f "$state" ] && . "$state"
[ "$*" = --add-account ] || { echo "MELNETRA-ERROR: unexpected arguments: $*" >&2; exit 2; }
[ -n "$WAIT" ] && { sleep "$WAIT" </dev/null >/dev/null 2>&1 & wait $!; }
[ -n "$ERROR" ] && { echo "MELNETRA-ERROR: $ERROR" >&2; exit 1; }
umask 077
dir=${LAUNCHER_DIR:-${XDG_DATA_HOME:-$HOME/.local/share}/de.melnetra.launcher}
mkdir -p "$dir" "$CONFIG_DIR/melnetra" || exit 1
# Both files are JSON; without whitespace each account is an innermost {...} and each secret a "uuid":"token" pair.
accounts=$(tr -d ' \t\r\n' 2>/dev/null < "$dir/accounts.json" | grep -o '{[^{}]*}' | grep -vi "\"uuid\":\"$UUID\"")
printf '{"accounts":[%s],"active":"%s"}\n' "$(printf '%s\n' $accounts "{\"uuid\":\"$UUID\",\"name\":\"$NAME\",\"xuid\":null}" \
    | paste -sd, -)" "$UUID" > "$dir/accounts.json"
secrets="$CONFIG_DIR/melnetra/accounts-secrets.json"
pairs=$(tr -d ' \t\r\n' 2>/dev/null < "$secrets" | grep -o '"[^"]*":"[^"]*"' | grep -vi "^\"$UUID\":")
printf '{%s}' "$(printf '%s\n' $pairs "\"$UUID\":\"$TOKEN\"" | paste -sd, -)" > "$secrets"
