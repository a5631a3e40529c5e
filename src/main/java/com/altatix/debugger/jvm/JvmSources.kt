package com.altatix.debugger.jvm

import com.altatix.debugger.source.SourceFiles
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.Location
import com.sun.jdi.ReferenceType
import java.util.NoSuchElementException

/**
 * Resolves the JVM's (source path, source name) pairs to files through [SourceFiles]: a bare
 * leaf is joined onto the directory the source path carries.
 */
class JvmSources(private val files: SourceFiles) {

  /** The file a class was compiled from, or null when it can't be resolved. */
  fun file(type: ReferenceType): String? = try {
    // An empty list for the default stratum makes first() throw, which is caught below and yields
    // null.
    val path = type.sourcePaths(null).first()
    val name = type.sourceNames(null).first()
    files.file(sourcePath(path, name))
  } catch (_: AbsentInformationException) {
    null
  } catch (_: NoSuchElementException) {
    null
  } catch (_: InternalError) {
    null
  }

  /**
   * Unlike the type lookup, this reads single values, so there is no empty list to catch.
   */
  fun file(location: Location): String? = try {
    files.file(sourcePath(location.sourcePath(), location.sourceName()))
  } catch (_: AbsentInformationException) {
    null
  } catch (_: InternalError) {
    null
  }

  /** The source name alone (a class's file as compiled). */
  fun sourceName(type: ReferenceType): String? = try {
    type.sourceName()
  } catch (_: AbsentInformationException) {
    null
  } catch (_: InternalError) {
    null
  }

  companion object {
    /**
     * Joins a leaf source name onto the path's directory; a path that already ends in the
     * name is kept, and a bare leaf with no directory resolves by name alone.
     */
    fun sourcePath(path: String, name: String): String {
      // Backslashes become slashes so Windows-style paths join the same way. Examples:
      // ("com/x/Foo.kt", "Foo.kt") is kept; ("com/x/Bar.kt", "Foo.kt") gives "com/x/Foo.kt";
      // ("Bar.kt", "Foo.kt") gives "Foo.kt".
      val normal = path.replace('\\', '/')
      return if (normal == name || normal.endsWith("/$name")) {
        normal
      } else {
        val folder = normal.substringBeforeLast('/', "")
        if (folder.isEmpty()) name else "$folder/$name"
      }
    }
  }
}
