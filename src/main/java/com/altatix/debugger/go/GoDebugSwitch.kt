package com.altatix.debugger.go

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.DebugSwitch
import com.altatix.debugger.runtime.SwitchPlan
import com.altatix.sourceparser.SyntaxParser
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Rewrites a Go run configuration's command into a Delve debug command and lets it announce the
 * port Delve chose.
 *
 * Both run command shapes are handled — the structured launch and the shell line. The structured
 * launch turns into a direct exec of delve (`dlv debug <target> ...`). The shell line is replaced
 * by a shell line running delve, with every word quoted for the shell.
 *
 * Go is debugged at package granularity, so a command is only rewritten when its target is a
 * package or a single folder of `.go` files. A file list that spans folders gets a notice instead.
 */
class GoDebugSwitch(
    private val home: Path,
    private val dlv: () -> Path?,
) : DebugSwitch {

    override val runtime: String = "go"

    override fun plan(definition: RunConfigurationRequest, inherited: Map<String, String>): SwitchPlan {
        val launch = definition.launch
        val words = goRun(launch) ?: return SwitchPlan.NONE
        // This is checked only after the command is known to be a `go run`, so other runs never
        // get the Delve notice.
        val delve = dlv()
            ?: return SwitchPlan(
                note = "Go is debugged with Delve, which is not installed. " +
                    "Install it in Settings › Languages › Go, then run it again.",
            )
        val parsed = GoRunWords.split(words)
            ?: return SwitchPlan(
                note = "Go is debugged when the runner's command is `go run` with a package or a folder's .go files; " +
                    "this one names files of several folders.",
            )
        val binary = output(definition, parsed.target)
        val arguments = buildList {
            add("debug")
            add(parsed.target)
            add("--headless")
            // Port 0 lets the system pick a free port, and Delve prints the one it chose, which
            // announced() reads back.
            add("--listen=127.0.0.1:0")
            add("--api-version=2")
            add("--accept-multiclient")
            // Without --continue the program waits for the debugger to configure it: Delve's own
            // continue could otherwise come after the attach, and the breakpoints be sent to a
            // running program, or come too late.
            add("--output=$binary")
            if (parsed.buildFlags.isNotEmpty()) {
                // Every build flag goes into one argument, so each word is quoted for Delve's own
                // splitting rather than for the shell.
                add("--build-flags=" + parsed.buildFlags.joinToString(" ") { it.quoteForDelve() })
            }
            if (parsed.programArgs.isNotEmpty()) {
                add("--")
                addAll(parsed.programArgs)
            }
        }
        val rewritten = when (launch.mode) {
            "shell" -> launch.copy(
                command = (listOf(delve.toString()) + arguments).joinToString(" ") { it.quoteForShell() },
            )
            else -> launch.copy(executable = delve.toString(), args = arguments)
        }
        return SwitchPlan(launch = rewritten)
    }

    /**
     * The whole line must match, and the group captures only the port digits.
     */
    override fun announced(line: String): Announcement? =
        LISTENING.find(line)?.let { Announcement.Attach(it.groupValues[1]) }

    /**
     * The words after `go run`, when this run is a `go run`. The structured form is recognised by
     * argv; the shell form is recognised by parsing the line and requiring the whole invocation to
     * be a single, redirect-free, env-free `go run` command.
     */
    private fun goRun(launch: RunLaunch): List<String>? =
        when (launch.mode) {
            "exec" -> launch.args.takeIf {
                // Only the last path segment is compared, so `/usr/local/go/bin/go` counts as
                // `go`.
                launch.executable?.substringAfterLast('/') == "go" && it.firstOrNull() == "run"
            }?.drop(1)
            "shell" -> launch.command
                ?.let(::shellGoRun)
            else -> null
        }

    private fun shellGoRun(command: String): List<String>? {
        val tree = runCatching { SyntaxParser.parse("bash", command) }.getOrNull() ?: return null
        val commands = tree.root.walk().filter { it.kind == "command" }.toList()
        val only = commands.singleOrNull() ?: return null
        // Pipelines, lists, subshells and lines that failed to parse are left alone, because
        // replacing them with one Delve command would drop the rest.
        if (only.parent != tree.root || tree.root.walk().any { it.kind == "ERROR" }) return null
        if (only.children.any { it.field == "redirect" || it.kind == "variable_assignment" }) return null
        val name = only.field("name")?.let(tree::text) ?: return null
        val words = only.fields("argument")
        // Only literal words are accepted; expansions, a word the shell would match against file
        // names among them, and double-quoted strings have no fixed text to forward.
        val literal = words.all {
            it.kind in PLAIN && (it.kind == "raw_string" || tree.text(it).replace(ESCAPED, "").none { c -> c in GLOB })
        }
        if (name != "go" || !literal) return null
        return words.map {
            val text = tree.text(it)
            // Single quotes allow no escapes, so removing them yields the exact word the shell
            // would pass; elsewhere the shell takes off each backslash and keeps what follows it.
            if (it.kind == "raw_string") text.removeSurrounding("'") else text.replace(ESCAPED, "$1")
        }.takeIf { it.firstOrNull() == "run" }?.drop(1)
    }

    /** The binary goes under [home], one per configuration name, working folder and target. */
    private fun output(definition: RunConfigurationRequest, target: String): Path {
        // 12 hex characters are the first 6 bytes of the digest; the same name, cwd and target
        // always map to the same folder, so a rerun overwrites its earlier binary.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("${definition.name}\n${definition.cwd}\n$target".toByteArray())
            .let(HexFormat.of()::formatHex).take(12)
        return home.resolve("go").resolve(hash).also(Files::createDirectories).resolve("debug_bin")
    }

    /**
     * An empty word becomes '' so it stays an argument; an embedded quote becomes '\'', e.g. it's
     * becomes 'it'\''s'.
     */
    private fun String.quoteForShell(): String =
        if (isNotEmpty() && all { it.isLetterOrDigit() || it in SAFE }) this
        else "'" + replace("'", "'\\''") + "'"

    /** delve splits `--build-flags` with GOFLAGS-style tokenising — no escape sequences, so a
     *  value that needs quoting is wrapped in single quotes with its own single quotes dropped. */
    private fun String.quoteForDelve(): String =
        if (any { it.isWhitespace() || it == '"' || it == '\'' })
            "'" + replace("'", "") + "'" else this

    private companion object {
        const val SAFE = "-_./=:@,+%"
        val PLAIN = setOf("word", "number", "raw_string")
        const val GLOB = "*?["
        val ESCAPED = Regex("""\\(.)""")
        val LISTENING = Regex("""^API server listening at: 127\.0\.0\.1:(\d+)$""")
    }
}
