package orp

import scala.annotation.Annotation
import scala.collection.generic.Growable

package object coc {

  /** Type annotation interpreted as association multiplicity '0..1' */
  class option extends Annotation with Multiplicity

  /** Type annotation interpreted as association multiplicity '0..0' */
  class none extends Annotation with Multiplicity

  /** Type annotation interpreted as association multiplicity '1..1' */
  class bare extends Annotation with Multiplicity

  /** Type annotation interpreted as association multiplicity '1..N' */
  class one extends Annotation with Multiplicity

  /** Type annotation interpreted as association multiplicity '0..N' */
  class any[ T <: AnyRef ] ( val containerTyp: Class[_ <: Growable[T] ] ) extends Annotation with Multiplicity {
    /**
     * The no-argument form leaves containerTyp null.
     */
    def this() = this( null ) }

  trait Multiplicity extends Annotation

  /**
   * Being null, none yields size 0 and elements Nil.
   */
  val none: Null = null

  /** Returns class association level for a reference,
    * - 0 in case the reference equals null,
    * - the number of contained elements for an {@link scala.collection.Iterable},
    * - 1 for all other references.
    * Throws IllegalArgumentException in case a value is passed that does not represent a reference.
    * This method is associated to the | operator. */
  def |( a: Any ) = AbsValueStart(a)

  /** Returns the contained elements for a multilicity one-to-many expression expressed by a left hand sinde type
    * {@link scala.collection.Iterable}, a single contained element expressed by a left hand side of singular type,
    * or Nil (empty list) in case of null.
    * This method is associated to the ** operator. */
  def **[T](a: T) = ElementsStart(a)

  def size( a: Any ): Int = a match {
    case null => 0
    // Iterable must be tested before AnyRef, since collections are references too and would
    // otherwise count as 1.
    case it: Iterable[_] => it.size
    case ref: AnyRef => 1
    // Any value not matched above is rejected rather than counted.
    case _ => throw new IllegalArgumentException("|x| only for reference types")
  }

  def elements[T]( a: T ): List[T] = a match {
    case null => Nil
    // Copies the elements into a new List, so a Set or Map yields them in its iteration order.
    case it: Iterable[T] => Nil ++ it
    case ref: AnyRef => List( a )
    case _ => throw new IllegalArgumentException("**x** only for reference types")
  }

  // implicit conversions ----------------------------

  implicit def iterableToFirstElement[T]( it: Iterable[T] ): T =
    it.headOption getOrElse null.asInstanceOf[T]

  /**
   * Lets a single element stand wherever a one-element List is expected.
   */
  implicit def elementToList[T]( e: T ): List[T] = List( e )

  implicit def anyRefToMultiCast[T]( t: T ) = MultiCast( t )
}
