/*
 * Tests how GoDebugSwitch turns a go run launch into a Delve debug launch. GoRunWords.split first
 * parses the words after run into build flags, one target and the program arguments. plan then
 * rebuilds these as dlv debug arguments, either as an argument list or as a rewritten shell line.
 * It returns SwitchPlan.NONE for anything that is not go run. When Delve is missing, or the files
 * named cannot stand for one package, the plan carries a note and no launch.
 */
package com.altatix.debugger.go

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.debugger.runtime.SwitchPlan
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GoDebugSwitchTest {

    @TempDir
    lateinit var home: Path

    /**
     * The second constructor argument answers where dlv is found; null means it is not found.
     */
    private fun plan(launch: RunLaunch, dlv: Path? = Path.of("/usr/bin/dlv")): SwitchPlan =
        GoDebugSwitch(home, { dlv }).plan(RunConfigurationRequest("app", ".", emptyMap(), launch, false), emptyMap())

    @Test
    fun theWordsOfGoRunAreSplitIntoBuildFlagsTargetAndProgramArguments() {
        // A valued flag takes the next word, also spelled with two dashes; a flag with = or none
        // stands alone.
        assertEquals(
            GoRunWords(listOf("-tags", "a b", "--ldflags", "-s", "-gcflags=-N", "-race"), "./cmd", listOf("x", "-v")),
            GoRunWords.split(listOf("-tags", "a b", "--ldflags", "-s", "-gcflags=-N", "-race", "./cmd", "x", "-v")),
        )
        // Go's `--` before the package is dropped.
        assertEquals(GoRunWords(listOf("-race"), "./cmd", listOf("x")), GoRunWords.split(listOf("-race", "--", "./cmd", "x")))
        // With no words at all, the target is the current folder.
        assertEquals(GoRunWords(emptyList(), ".", emptyList()), GoRunWords.split(emptyList()))
        // Files of one folder stand for that folder; a lone file stays itself.
        assertEquals(GoRunWords(emptyList(), ".", listOf("x")), GoRunWords.split(listOf("a.go", "b.go", "x")))
        assertEquals("./cmd", GoRunWords.split(listOf("cmd/a.go", "cmd/b.go"))?.target)
        assertEquals("/abs/dir", GoRunWords.split(listOf("/abs/dir/a.go", "/abs/dir/b.go"))?.target)
        // x.go.txt does not end in .go, so only cmd/a.go is taken as a file, and it stays a lone
        // file target.
        assertEquals("cmd/a.go", GoRunWords.split(listOf("cmd/a.go", "x.go.txt"))?.target)
        // Files in different folders cannot stand for one folder, so split gives null.
        assertNull(GoRunWords.split(listOf("a.go", "cmd/b.go")))
    }

    @Test
    fun goRunBecomesDlvDebugWithItsFlagsQuotedForDelve() {
        val launch = plan(RunLaunch(executable = "/usr/lib/go/bin/go", args = listOf("run", "-tags", "a b", ".", "x")))
            .launch!!
        assertEquals("/usr/bin/dlv", launch.executable)
        val output = launch.args.single { it.startsWith("--output=") }
        // The binary's output path lies under home/go, so the argument is found by its prefix
        // rather than spelled out.
        assertTrue(output.startsWith("--output=$home/go/"), output)
        // The headless server listens on port 0, letting the system pick a free port. The build
        // flags are joined into one value, with `a b` single-quoted because it holds a space.
        // Program arguments follow `--`.
        assertEquals(
            listOf(
                "debug", ".", "--headless", "--listen=127.0.0.1:0", "--api-version=2", "--accept-multiclient", output,
                "--build-flags=-tags 'a b'", "--", "x",
            ),
            launch.args,
        )
        // Only go run is switched; go build gives NONE.
        assertEquals(SwitchPlan.NONE, plan(RunLaunch(executable = "go", args = listOf("build", "."))))
    }

    @Test
    fun aShellLineIsRewrittenOnlyWhenItIsOneGoRunOfLiteralWords() {
        val rewritten = plan(RunLaunch(mode = "shell", command = "go run -tags 'a b' ./cmd x 'y z'")).launch!!.command!!
        assertTrue(rewritten.startsWith("/usr/bin/dlv debug ./cmd --headless "), rewritten)
        // The rewritten line quotes the whole build-flags word for the shell. Each inner
        // apostrophe is written as close-quote, escaped quote, reopen-quote.
        assertTrue(rewritten.endsWith(""" '--build-flags=-tags '\''a b'\''' -- x 'y z'"""), rewritten)
        // A backslash is taken off the word as the shell would take it off.
        val escaped = plan(RunLaunch(mode = "shell", command = "go run . y\\ z")).launch!!.command!!
        assertTrue(escaped.endsWith(" -- 'y z'"), escaped)
        // Each line holds something besides literal words of a single go run: a redirection, a
        // pipe, a second command, an environment prefix, a variable, double quotes, an unmatched
        // apostrophe or a glob.
        val refused = listOf(
            "go run . > out.txt", "go run . | tee out.txt", "go build . && go run .", "X=1 go run .", "go run \$PKG",
            "go run \"x\"", "go run it's", "go run *.go",
        )
        for (line in refused) {
            assertEquals(SwitchPlan.NONE, plan(RunLaunch(mode = "shell", command = line)), line)
        }
    }

    @Test
    fun aGoRunThatCannotBeDebuggedCarriesANote() {
        // With no Delve found, the plan keeps no launch but its note says why.
        val missing = plan(RunLaunch(executable = "go", args = listOf("run", ".")), dlv = null)
        assertTrue(missing.note!!.contains("Delve, which is not installed"), missing.note)
        assertNull(missing.launch)
        val several = plan(RunLaunch(executable = "go", args = listOf("run", "a.go", "cmd/b.go")))
        assertTrue(several.note!!.contains("names files of several folders"), several.note)
        assertNull(several.launch)
    }
}
