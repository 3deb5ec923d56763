/*
 * Compiles an empty object with the plugin and checks that scalac prints the plugin's info,
 * registers its four phases in this order, and places the first of them directly after the parser.
 */
package orp.coc.plugin

import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.Assert._

class PluginLoadingTest {

  @Test def scalacLoadsThePluginAndItsFourPhases() {
    val output = new ByteArrayOutputStream
    // The plugin info goes to standard output, so it is captured here for the check below.
    val compiled = Console.withOut(output) { PluginRun.compile("object Empty") }
    assertEquals(Nil, compiled.errors)
    assertTrue(output.toString, output.toString contains "=== plugin info ==========\norp-coc\n")
    val phases = compiled.global.phaseDescriptors map (_.phaseName)
    assertEquals(List("orp-coc-code-generation", "orp-coc-inferering", "orp-coc-checking", "orp-coc-code-transforming"),
      phases filter (_ startsWith "orp-coc"))
    assertEquals(phases.indexOf("parser") + 1, phases.indexOf("orp-coc-code-generation"))
  }
}
