package com.altatix.debugger.go

/**
 * Arguments of `go run`, split into what Delve needs.
 *
 *  - [buildFlags] go straight to `--build-flags`: every flag-shaped word before the target, with
 *    the value of a flag that takes the next word.
 *  - [target] is the package or `.go` file Delve is pointed at, re-presented in the order
 *    `dlv debug <target> [-- programArgs]` wants.
 *  - [programArgs] go after `--`, in order.
 */
data class GoRunWords(
    val buildFlags: List<String>,
    val target: String,
    val programArgs: List<String>,
) {
    companion object {
        /**
         * The `go run` flags which take the NEXT word as their value. A flag-shaped word that is
         * not listed is taken to be self-contained.
         */
        private val VALUED = setOf(
            "-C", "-p", "-asmflags", "-buildmode", "-buildvcs", "-compiler", "-gccgoflags",
            "-gcflags", "-installsuffix", "-ldflags", "-mod", "-modfile", "-overlay", "-pgo",
            "-pkgdir", "-tags", "-toolexec", "-covermode", "-coverpkg", "-exec",
        )

        fun split(words: List<String>): GoRunWords? {
            val flags = mutableListOf<String>()
            var i = 0
            // Scanning stops at the first non-flag word or at `--`.
            while (i < words.size && words[i].startsWith("-") && words[i] != "--") {
                val flag = words[i]
                flags += flag
                // `--tags` is normalised to `-tags`. A `-tags=x` word already holds its value, and
                // a valued flag that comes last takes nothing.
                if ('=' !in flag && flag.replace("--", "-") in VALUED && i + 1 < words.size) {
                    flags += words[++i]
                }
                i++
            }

            // `--` between the flags and the package is Go's argv separator, consumed rather than
            // forwarded. Anything after the package is an argument to the program, which Delve gets
            // after its own `--`.
            if (i < words.size && words[i] == "--") i++
            val files = words.drop(i).takeWhile { it.endsWith(".go") }
            val target = when {
                // A file with no slash maps to "." below, so x.go and y.go become the target ".".
                files.size == 1 -> files.single()
                // Several files stand for the folder they sit in; files of more than one folder
                // cannot be re-presented as one package.
                files.size > 1 -> files.map { it.substringBeforeLast('/', ".") }.distinct()
                    .singleOrNull()?.let { if (it == "." || it.startsWith("/")) it else "./" + it.removePrefix("./") }
                else -> words.getOrNull(i) ?: "."
            } ?: return null
            // Without .go files only the target word is consumed, and nothing if none remains.
            // E.g. [-race, ./cmd, x] gives flags [-race], target ./cmd, programArgs [x].
            val consumed = if (files.isNotEmpty()) files.size else minOf(1, words.size - i)
            return GoRunWords(flags, target, words.drop(i + consumed))
        }
    }
}
