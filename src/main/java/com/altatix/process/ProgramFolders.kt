/*
 * Builds a search list of tool folders from the Go and Cargo variables, followed by fixed home and
 * system folders. Duplicates are dropped, with the first position kept, and nothing checks that a
 * folder exists.
 */
package com.altatix.process

import java.io.File
import java.nio.file.Path

/** The folders where developer tools are usually installed. */
object ProgramFolders {
    /**
     * The usual install folders that the PATH of an app started from a desktop lacks, in the order
     * they are searched; some may not exist.
     */
    fun installed(home: Path, environment: Map<String, String>): List<Path> = buildList {
        environment["GOBIN"]?.takeIf(String::isNotBlank)?.let { add(Path.of(it)) }
        // GOPATH may list several folders joined by the platform separator; each one contributes
        // its bin folder, and blank entries are skipped.
        environment["GOPATH"].orEmpty().split(File.pathSeparator).filter(String::isNotBlank).forEach {
            add(Path.of(it, "bin"))
        }
        // Where `go install` puts dlv when GOBIN and GOPATH are not set.
        add(home.resolve("go/bin"))
        environment["CARGO_HOME"]?.takeIf(String::isNotBlank)?.let { add(Path.of(it, "bin")) }
        add(home.resolve(".cargo/bin"))
        add(home.resolve(".local/bin"))
        add(Path.of("/opt/homebrew/bin"))
        add(Path.of("/usr/local/bin"))
    }.distinct()
}
