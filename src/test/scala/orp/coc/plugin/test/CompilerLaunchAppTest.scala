/*
 * Runs the CompilerLaunchApp launcher in a child JVM with the plugin required, passing a braced
 * source folder as its last argument. It then checks that sources nested at any depth are compiled
 * into the output folder.
 */
package orp.coc.plugin.test

import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import orp.coc.plugin.PluginRun

class CompilerLaunchAppTest {

  private def write(file: File, text: String) {
    file.getParentFile.mkdirs
    Files.write(file.toPath, text.getBytes("UTF-8"))
  }

  /** scalac's Main ends with System.exit, so the launcher runs in its own java process. */
  @Test def bracedLastArgumentGivesEverySourceUnderTheFolderAndOutputIsCreated() {
    val dir = Files.createTempDirectory("launch").toFile
    write(new File(dir, "src/a/b/Deep.scala"), "package a.b\nobject Deep { def answer = 42 }")
    write(new File(dir, "src/Top.scala"), "object Top { def answer = a.b.Deep.answer }")
    // A file without the .scala ending sits in the folder; the exit code 0 expected below shows it
    // does not break the compile.
    write(new File(dir, "src/notes.txt"), "not a source")
    // The output folder is not created here; the class files checked at the end depend on the
    // launcher creating it.
    val out = new File(dir, "out/classes")
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val process = new ProcessBuilder(java, "-cp", PluginRun.classpath mkString File.pathSeparator,
      "orp.coc.plugin.test.CompilerLaunchApp", "-usejavacp", "-Xplugin:" + PluginRun.classpath.head,
      "-Xplugin-require:orp-coc", "-d", out.getPath, "{" + new File(dir, "src") + "}").inheritIO.start
    assertEquals(0, process.waitFor)
    assertTrue(new File(out, "Top.class").isFile)
    assertTrue(new File(out, "a/b/Deep.class").isFile)
  }
}
