# Sourced: when there is no $DISPLAY, starts an Xvfb of its own on a free display, with a window
# manager (as every desktop has one: the workbench waits for its shell to be activated), and ends
# both, by their PIDs, when the calling shell exits.
if [ -z "${DISPLAY:-}" ]; then
	t4p_fd=$(mktemp)
	Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$t4p_fd" >/dev/null 2>&1 &
	t4p_xvfb=$!
	for i in $(seq 100); do [ -s "$t4p_fd" ] && break; sleep 0.1; done
	export DISPLAY=":$(cat "$t4p_fd")"
	rm -f "$t4p_fd"
	openbox >/dev/null 2>&1 &
	t4p_wm=$!
	trap 'kill $t4p_wm $t4p_xvfb 2>/dev/null || true' EXIT
fi
