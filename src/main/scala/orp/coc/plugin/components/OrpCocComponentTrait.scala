/*
 * Records and reads multiplicity facts (option, one, any, bare, none) for trees and symbols in a
 * compiler plugin component. Typer maps the user's annotations to MultiplicityInfo values by
 * searching the printed annotation type for the annotation's class name. It stores inferred values
 * on symbols as internal annotations and reads them back, with BareInfo as the default. Inferer
 * reads the user's raw annotations from a tree's symbol, rejects more than one per tree and
 * recognizes multiplicity cast method names.
 */
package orp.coc.plugin.components

import scala.tools.nsc.plugins.PluginComponent
import scala.tools.nsc.ast.TreeDSL
import scala.annotation.Annotation

trait OrpCocComponentTrait extends PluginComponent with TreeDSL {

  import global.{ Annotation => _, _ }

  object Typer {

    import orp.coc.{any, bare, one, option}

    val optionClass = classOf[option]
    val oneClass = classOf[one]
    val anyClass = classOf[any[_]]
    val bareClass = classOf[bare]

    val orpAnnotationClasses = List(
      optionClass,
      oneClass,
      anyClass,
      bareClass)

    /**
     * Carries the info in a field; its annotation type is only a constant of info's string with no
     * arguments, so readers must match on this class rather than on the type.
     */
    class MultiplicityInternalAnnotation(val info: MultiplicityInfo)
      extends CompleteAnnotationInfo(ConstantType(Constant(info.toString)), Nil, Nil)

    /**
     * The name the compiler prints for the annotation type: a class "p.q.package$option" of the
     * package object q gives "p.q.option".
     */
    private[OrpCocComponentTrait] def mkString(c: Class[_ <: Annotation]) = {
      c.getPackage.getName + "." + c.getSimpleName
    }

    /**
     * Checks option, one, bare, then any, and the first class whose name appears in the annotation
     * type wins; an annotation that mentions none of them yields BareInfo.
     */
    def annoInfo2multiInfo(a: AnnotationInfo): MultiplicityInfo = {
      def typeMentions(a: AnnotationInfo, c: Class[_ <: Annotation]) = a.atp.toLongString contains mkString(c)

      a match {
        case a: AnnotationInfo if typeMentions(a, optionClass) => OptionInfo
        case a: AnnotationInfo if typeMentions(a, oneClass) => OneInfo
        case a: AnnotationInfo if typeMentions(a, bareClass) => BareInfo
        case a: AnnotationInfo if typeMentions(a, anyClass) => AnyInfo
        case _ => BareInfo
      }
    }

    def readAllMultiplicityInfo(symbol: Symbol): List[MultiplicityInternalAnnotation] = {
      symbol.annotations.collect { case a: MultiplicityInternalAnnotation => a }
    }

    /**
     * @returns declared multiplicity info or BareInfo otherwise
     */
    def readMultiplicityInfo(symbol: Symbol): MultiplicityInfo = {
      // Only the first internal annotation in the symbol's list counts, so later differing
      // additions are ignored here.
      val annos = symbol.annotations.filter(_.isInstanceOf[MultiplicityInternalAnnotation])
      annos.headOption match {
        case Some(i: MultiplicityInternalAnnotation) => i.info
        case None => BareInfo
      }
    }

    /**
     * Cases are tried in order: a tree with a symbol uses that symbol, an Apply defers to its
     * function, an If takes the larger branch, and a null literal gives NoneInfo. Example: if (c)
     * x else null with x recorded as OneInfo gives max(3, 0), so OneInfo.
     */
    def readMultiplicityInfo(tree: Tree): MultiplicityInfo = {
      tree match {
        case _ if tree.hasSymbol => readMultiplicityInfo(tree.symbol)
        case t if t.symbol != NoSymbol && t.symbol != null => readMultiplicityInfo(t.symbol)
        case a: Apply => readMultiplicityInfo(a.fun)
        case i: If => biggesMultiplicity(readMultiplicityInfo(i.thenp), readMultiplicityInfo(i.elsep))
        case l @ Literal(Constant(null)) => NoneInfo
        case _ => BareInfo
      }
    }

    /**
     * Ranks each info, takes the highest rank and maps it back through the swapped table;
     * OptionInfo and BareInfo rank 2 and 1, giving OptionInfo. With no arguments, max throws.
     */
    def biggesMultiplicity(infos: MultiplicityInfo*): MultiplicityInfo = {
      val mapping = Map[MultiplicityInfo, Int](AnyInfo -> 4, OneInfo -> 3, OptionInfo -> 2, BareInfo -> 1, NoneInfo -> 0)
      val max = infos.map(mapping).max
      mapping.map(_.swap).apply(max)
    }

    def isOption(tree: Tree) = readMultiplicityInfo(tree) == OptionInfo

    def isOne(tree: Tree) = readMultiplicityInfo(tree) == OneInfo

    def isAny(tree: Tree) = readMultiplicityInfo(tree) == AnyInfo

    def isBare(tree: Tree) = readMultiplicityInfo(tree) == BareInfo

    /**
     * True when the printed name of any base class of the tree's type contains "AnyVal".
     */
    def isPrimitive(tree: Tree) = tree.tpe.baseClasses.exists(_.toString contains "AnyVal")

    /**
     * Aborts when the tree has neither form of symbol. A differing earlier value only triggers
     * warnings; the new annotation is still added, so a symbol can hold several infos.
     */
    def addMultiplicityInTree(tree: Tree, info: MultiplicityInfo): Tree = {
      tree match {
        case _ if tree.hasSymbol => // does nohting
        case t if t.symbol != null =>
        case _ => abort("can not find symbol to " + tree)
      }

      val multis = readAllMultiplicityInfo(tree.symbol) map { _.info }
      if (multis exists (_ != info)) {
        warning("####################################################################")
        warning("Multiplicity of different type already infered for " + tree)
        warning(multis + " <- " + info)
        warning(tree.pos.toString())
        warning("####################################################################")
      }

      addMultiplicityInSymbol(tree.symbol, info)

      tree
    }

    def addMultiplicityInSymbol(symbol: Symbol, info: MultiplicityInfo): Unit = {
      log("\n%s\nadd multiplicity %s to %s".format(symbol.pos, info, symbol))
      symbol.addAnnotation(new MultiplicityInternalAnnotation(info))
    }
  }

  object Inferer {
    import Typer._

    /**
     * Trees without a symbol yield no annotations, so every finder below then returns an empty
     * list or BareInfo.
     */
    def getAnnotatinInfos(tree: Tree): List[AnnotationInfo] = if (tree.hasSymbol) tree.symbol.annotations else Nil

    def getRawAnnotationInfo(tree: Tree, annotationClasses: List[Class[_ <: Annotation]]) = getAnnotatinInfos(tree) filter { info =>
      annotationClasses.exists(info.atp.toLongString contains mkString(_))
    }

    def hasRawAnyAnnotationInfo(tree: Tree) = getRawAnnotationInfo(tree, List(anyClass)).headOption.isDefined

    /**
     * Throws when no any annotation exists, so check hasRawAnyAnnotationInfo first.
     */
    def getRawAnyAnnotationInfo(tree: Tree) = getRawAnnotationInfo(tree, List(anyClass)).head

    def findAnnotationInfosInSymbol(tree: Tree, annotationClasses: List[Class[_ <: Annotation]]): List[MultiplicityInfo] = {
      getRawAnnotationInfo(tree, annotationClasses) map annoInfo2multiInfo
    }

    def findOrpAnnotationInfosInSymbol(tree: Tree) = findAnnotationInfosInSymbol(tree, orpAnnotationClasses)

    /**
     * Two or more orp annotations on one symbol abort compilation; none gives BareInfo.
     */
    def findOrpAnnotationInfo(tree: Tree) = {
      val annos = findOrpAnnotationInfosInSymbol(tree)
      if (annos.size > 1)
        abort("more then one orp annotation found at " + tree)
      annos.headOption getOrElse BareInfo
    }

    def findAnnotationInfoInSymbol(tree: Tree, annotation: Class[_ <: Annotation]): MultiplicityInfo = {
      findAnnotationInfosInSymbol(tree, List(annotation)).headOption getOrElse BareInfo
    }

    def getOptionAnnotationInfoOption(tree: Tree): MultiplicityInfo = {
      findAnnotationInfoInSymbol(tree, optionClass)
    }

    def getOneAnnotationInfoOption(tree: Tree): MultiplicityInfo = {
      findAnnotationInfoInSymbol(tree, oneClass)
    }

    def getBareAnnotationInfoOption(tree: Tree): MultiplicityInfo = {
      findAnnotationInfoInSymbol(tree, bareClass)
    }

    def getAnyAnnotationInfoOption(tree: Tree): MultiplicityInfo = {
      findAnnotationInfoInSymbol(tree, anyClass)
    }

    def isAnnotatedWithOrpCocInSymbol(tree: Tree): Boolean =
      !findOrpAnnotationInfosInSymbol(tree).isEmpty

    def isMultiplicityCast(name: Name) = getCastInfoOption(name).isDefined

    /**
     * Uses get, so names that are not casts throw; check isMultiplicityCast first.
     */
    def getCastInfo(name: Name): MultiplicityInfo = getCastInfoOption(name).get

    private def getCastInfoOption(name: Name): Option[MultiplicityInfo] = name.toString match {
      case "asAny" => Some(AnyInfo)
      case "asOne" => Some(OneInfo)
      case "asOption" => Some(OptionInfo)
      case "asBare" => Some(BareInfo)
      case "asNone" => Some(NoneInfo)
      case _ => None
    }
  }

  trait OrpAstUtil

}
