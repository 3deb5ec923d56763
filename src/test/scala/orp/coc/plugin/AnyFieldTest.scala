/*
 * JUnit checks that the plugin turns an @any field into a container that adds, removes and whole
 * assignments update and that reads back as a List, and that a missing container type is rejected
 * at compile time.
 */
package orp.coc.plugin

import org.junit.Test
import org.junit.Assert._

class AnyFieldTest {

  @Test def anyFieldBecomesAContainerWithGetterAndUpdateMethods() {
    val compiled = PluginRun.compile(PluginRun.family + """
      object Job extends Family {
        def result = {
          anna.children_+=(bob)
          anna.children_+=(carl)
          anna.children_-=(bob)
          val added = anna.children.toString
          anna.children = List(bob, carl)
          val assigned = anna.children.toString
          anna.children = null
          val valMembers = classOf[Person].getMethods.map(_.getName).filter(_ startsWith "nicknames").sorted
          List(added, assigned, anna.children.toString, anna.childrenContainer.getClass.getSimpleName,
            anna.nicknames.toString, valMembers.mkString(",")).mkString(" ")
        }
      }""")
    assertEquals(Nil, compiled.errors)
    // Trace: adding Bob and Carl and removing Bob leaves List(Carl); assigning null reads back as
    // List(); the backing object is the ListBuffer named in the annotation; the val nicknames
    // starts from name and gets both nicknames and nicknamesContainer methods.
    assertEquals("List(Carl) List(Bob, Carl) List() ListBuffer List(Anna) nicknames,nicknamesContainer", compiled.result("Job"))
  }

  @Test def anyFieldWithoutContainerTypeIsAnError() {
    val errors = PluginRun.compile(PluginRun.family + """
      class NoContainer {
        @any var children: Person = _
      }""").errors
    assertEquals(1, errors.size)
    assertTrue(errors.head, errors.head contains "valDef is defined with @any and no container type")
  }
}
