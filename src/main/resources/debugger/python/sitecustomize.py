# Laid on PYTHONPATH by the debugger. When the switch is set, the program listens with debugpy and
# says on which port, so the debugger can attach to it.
import os

if os.environ.pop("WTFCODE_DEBUGPY", None) == "1":
    # Popped above, so the program's own child processes do not announce too.
    try:
        import debugpy
    except ImportError:
        print("wtfcode debugger: debugpy is not installed for this Python.", flush=True)
    else:
        host, port = debugpy.listen(("127.0.0.1", 0))
        print(f"wtfcode debugger: debugpy listening at 127.0.0.1:{port}", flush=True)
