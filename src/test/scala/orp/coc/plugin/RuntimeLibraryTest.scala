/*
 * Tests the orp.coc runtime helpers. Compiled under the plugin: size with |...|, element lists
 * with **, conversion between lists and single references, and the asOne cast. Called directly:
 * null and none act as an empty container and a plain reference counts as one element.
 */
package orp.coc.plugin

import org.junit.Test
import org.junit.Assert._
import orp.coc._

class RuntimeLibraryTest {

  @Test def sizeElementsConversionsAndCastsUnderThePlugin() {
    val compiled = PluginRun.compile(PluginRun.family + """
      object Job extends Family {
        def result = {
          val noSpouse = (|(anna.spouse)|)
          anna.spouse_+=(bob)
          anna.children_+=(bob)
          anna.children_+=(carl)
          carl.mother = anna.spouse.asOne
          val first: Person = List(carl, bob)
          val listed: List[Person] = carl
          List(noSpouse, |(anna.spouse)|, |(List(bob, carl))|, **(anna.children).**, first, listed, carl.mother).mkString(" ")
        }
      }""")
    assertEquals(Nil, compiled.errors)
    // first takes the head of List(carl, bob), listed wraps carl in a list, and mother gets Bob
    // through the asOne cast of anna's spouse.
    assertEquals("0 1 2 List(Bob, Carl) Carl List(Carl) Bob", compiled.result("Job"))
  }

  @Test def nullIsTheEmptyContainer() {
    assertEquals(0, size(null))
    assertEquals(Nil, elements(null))
    assertEquals(0, |(none)|)
    assertEquals(Nil, **(none).**)
    assertNull(iterableToFirstElement(List[String]()))
  }

  @Test def aReferenceCountsAsOneAndAnIterableByItsElements() {
    val ref = new Object
    assertEquals(1, size(ref))
    assertEquals(List(ref), elements(ref))
    assertEquals(2, size(Set("a", "b")))
    assertEquals(List("a", "b"), elements(Set("a", "b")))
  }
}
