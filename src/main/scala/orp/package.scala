/*
 * Wrappers completing the |x| size and **x** element-list operators, and casts tagging a value
 * with a multiplicity annotation.
 */
package orp

import coc._

case class AbsValueStart(a: Any) {
  def | : Int = size(a)
}

case class ElementsStart[T](a: T) {
  def ** : List[T] = elements(a)
}

case class MultiCast[T](t: T) {
  /**
   * Each cast only adds a type annotation; the same value comes back.
   */
  def asAny: T = t.asInstanceOf[ T @any[AnyRef] ]
  def asNone: T = t.asInstanceOf[ T @none ]
  def asBare: T = t.asInstanceOf[ T @bare ]
  def asOne: T = t.asInstanceOf[ T @one ]
  def asOption: T = t.asInstanceOf[ T @option ]
}
