/*
 * Checks the plugin's multiplicity rules by compiling person, which declares option, one, any and
 * bare fields, parameters and an @option method, together with a job for each test, and comparing
 * the reported errors. The first test aims at single lines. The second generates every target and
 * value pairing and maps each error line back to its pairing.
 */
package orp.coc.plugin

import org.junit.Test
import org.junit.Assert._

class MultiplicityCheckerTest {

  val person = """
      import orp.coc._
      import scala.collection.mutable.ListBuffer

      class Person {
        @option var spouse: Person = _
        @one var mother: Person = _
        @any(classOf[ListBuffer[Person]]) var children: Person = _
        var friend: Person = _
        def takeOption(@option p: Person) {}
        def takeOne(@one p: Person) {}
        def takeAny(@any(classOf[ListBuffer[Person]]) p: Person) {}
        def takeBare(p: Person) {}
        @option def partner: Person = spouse
      }
  """

  @Test def targetsRefuseValuesOfAnotherMultiplicityUnlessCast() {
    val errors = PluginRun.compile(person + """
      class Child extends Person {
        @one override def partner: Person = mother
      }

      object Job {
        def run(x: Person, y: Person) {
          x.mother = y.spouse
          x.takeOne(y.spouse)
          x.mother = y.spouse.asOne
          x.takeOne(y.spouse.asOne)
          x.takeBare(y.children.asBare)
        }
      }""").errors
    // Line numbers count from the start of person; the asOne and asBare casts on the later lines
    // report no error.
    assertEquals(List(
      "18: overriding method is not allowed to change the multiplicity from OptionInfo to OneInfo",
      "23: invalid parameter apply OneInfo <- OptionInfo at value mother_= <- y.spouse",
      "24: invalid parameter apply OneInfo <- OptionInfo at value p <- y.spouse"), errors)
  }

  @Test def eachTargetTakesTheMultiplicitiesOfItsRow() {
    val targets = List("Option", "One", "Any", "Bare")
    val values = List("Option" -> "y.spouse", "One" -> "y.mother", "Any" -> "y.children", "Bare" -> "y.friend", "None" -> "null")
    val calls = for (target <- targets; (value, expr) <- values) yield (target, value, "x.take" + target + "(" + expr + ")")
    val source = person + "object Job { def run(x: Person, y: Person) {\n" + calls.map(_._3).mkString("\n") + "\n} }"
    // person holds n newlines, so its last line, which also carries run's header, is line n+1, and
    // call i lands on line n+2+i.
    val firstLine = person.count(_ == '\n') + 2
    val refused = PluginRun.compile(source).errors map (_.takeWhile(_ != ':').toInt - firstLine) map (i => calls(i)._1 + " <- " + calls(i)._2)
    // Pairs come in generation order, target first: an option target refuses only any values, one
    // refuses option, any and null, bare refuses only any, and an any target accepts every value.
    assertEquals(List("Option <- Any", "One <- Option", "One <- Any", "One <- None", "Bare <- Any"), refused)
  }
}
