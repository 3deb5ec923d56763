/*
 * Checks that an @option field holds at most one object: a second add throws
 * IllegalArgumentException and keeps the first, while a removal makes room for a new one. Also
 * checks that @any and @option on one field is a compile error.
 */
package orp.coc.plugin

import org.junit.Test
import org.junit.Assert._

class OptionFieldTest {

  @Test def optionFieldRelatesOnlyOneObjectAtATime() {
    val compiled = PluginRun.compile(PluginRun.family + """
      object Job extends Family {
        def result = {
          anna.spouse_+=(bob)
          val refused = try { anna.spouse_+=(carl); "added" } catch { case e: IllegalArgumentException => e.getMessage }
          val kept: String = anna.spouse.name
          anna.spouse_-=(bob)
          anna.spouse_+=(carl)
          val replaced: String = anna.spouse.name
          List(refused, kept, replaced).mkString(",")
        }
      }""")
    assertEquals(Nil, compiled.errors)
    // Expected order: the refusal message, Bob still related, then Carl after the removal and new
    // add.
    assertEquals("spouse is already related to an object,Bob,Carl", compiled.result("Job"))
  }

  @Test def anyAndOptionOnOneFieldIsAnError() {
    val errors = PluginRun.compile(PluginRun.family + """
      class Both {
        @any(classOf[ListBuffer[Person]]) @option var spouse: Person = _
      }""").errors
    assertEquals(1, errors.size)
    assertTrue(errors.head, errors.head contains "valDef is defined with @any and @option")
  }
}
