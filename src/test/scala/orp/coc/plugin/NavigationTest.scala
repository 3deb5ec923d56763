package orp.coc.plugin

import org.junit.Test
import org.junit.Assert._

class NavigationTest {

  @Test def selectionsGoOverTheContent() {
    val compiled = PluginRun.compile("""
      import orp.coc._
      import scala.collection.mutable.ListBuffer

      class Person(val name: String) {
        @option var spouse: Person = _
        @any(classOf[ListBuffer[Person]]) var children: Person = _
        override def toString = name
      }

      object Job {
        def result = {
          val anna = new Person("Anna")
          val bob = new Person("Bob")
          val carl = new Person("Carl")
          val dora = new Person("Dora")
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
