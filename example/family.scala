/*
 * Demonstrates the orp.coc annotations on a small family: an @option spouse field holds at most
 * one person and refuses a second add, and an @any children field is kept in a ListBuffer, so
 * selections such as anna.children.name map over every child. The |x| size and ** elements helpers
 * read the fields. Main runs its steps in order, since each print depends on the relations added
 * before it.
 */
package orp.coc.examples.family

import orp.coc._
import scala.collection.mutable.ListBuffer

class Person(val name: String) {
  @option var spouse: Person = _
  @any(classOf[ListBuffer[Person]]) var children: Person = _

  override def toString = name
}

object Main {
  def main(args: Array[String]) {
    val anna = new Person("Anna")
    val bob = new Person("Bob")
    val carl = new Person("Carl")
    val dora = new Person("Dora")

    // @option: a selection through a null reference gives null
    println("spouse of anna: " + anna.spouse.name)
    anna.spouse_+=(bob)
    println("spouse of anna: " + anna.spouse.name)
    try {
      // Bob is still related here, so this add throws and the catch prints the message instead of
      // replacing him.
      anna.spouse_+=(carl)
    } catch {
      case e: IllegalArgumentException => println("refused: " + e.getMessage)
    }

    // @any: content over container
    anna.children_+=(bob)
    anna.children_+=(carl)
    bob.children_+=(dora)
    val names: List[String] = anna.children.name
    // Two levels of navigation: only Bob has a child, so this gives Dora alone.
    val grandchildren: List[String] = anna.children.children.name
    println("children of anna: " + names)
    println("grandchildren of anna: " + grandchildren)
    println("elements: " + **(anna.children).**)
    // Assignment replaces the whole content, so Dora becomes the only child.
    anna.children = List(dora)
    println("children of anna after assignment: " + **(anna.children).**)

    // |x| counts a reference
    println("size of anna's spouse: " + (|(anna.spouse)|))
    anna.spouse_-=(bob)
    // With Bob removed the spouse is empty again, so this prints 0 where the previous line printed
    // 1.
    println("size of anna's spouse: " + (|(anna.spouse)|))
  }
}
