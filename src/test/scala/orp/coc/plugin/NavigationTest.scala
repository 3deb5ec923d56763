/*
 * Checks that a selection through an empty @option field gives null, and that a selection through
 * an @any field maps over its content and flattens nested containers, so two levels of children
 * give Dora alone.
 */
package orp.coc.plugin

import org.junit.Test
import org.junit.Assert._

class NavigationTest {

  @Test def selectionsGoOverTheContent() {
    val compiled = PluginRun.compile(PluginRun.family + """
      object Job extends Family {
        def result = {
          anna.children_+=(bob)
          anna.children_+=(carl)
          bob.children_+=(dora)
          val spouseName: String = anna.spouse.name
          val names: List[String] = anna.children.name
          val grandchildren: List[Person] = anna.children.children
          List(spouseName, names, grandchildren).mkString(" ")
        }
      }""")
    assertEquals(Nil, compiled.errors)
    assertEquals("null List(Bob, Carl) List(Dora)", compiled.result("Job"))
  }
}
