/*
 * Reports compile errors where values of different multiplicity meet, walking every subtree of
 * each compilation unit. It checks three tree shapes: method applications, where each argument is
 * compared with its parameter; overriding methods, which must keep the overridden method's
 * multiplicity; and assignments. Both value checks go through checkValidAssignment on what
 * readMultiplicityInfo returns.
 */
package orp.coc.plugin.components
import scala.tools.nsc.Global
import scala.tools.nsc.Phase
import scala.tools.nsc.plugins.PluginComponent

class OrpCocMuliplicityCheckerComponent(
  val global: Global,
  override val runsAfter: List[String],
  override val phaseName: String) extends PluginComponent with OrpCocComponentTrait {
  import global._
  import Typer._

  override val runsRightAfter = None

  override def newPhase(prev: Phase): Phase = new StdPhase(prev) with OrpAstUtil {

    def apply(unit: CompilationUnit) {
      unit.body.foreach {

        case tree @ Apply(fun, args) if !args.isEmpty =>
          log("check apply : " + tree)

          // zip stops at the shorter list, and only the first parameter list is paired, so a
          // callee with no parameter lists gets no checks.
          for ((actual, formal) <- (args zip fun.symbol.paramss.headOption.getOrElse(Nil))) {
            val formalInfo = readMultiplicityInfo(formal)
            val actualInfo = readMultiplicityInfo(actual)
            log("    check parameter " + formal + " <- " + actual + "  -  " + formalInfo + " <- " + actualInfo)

            // Calls whose printed function matches this pattern, such as one ending in
            // Container.+= or Container.--=, are never checked.
            if (fun.toString() matches ".*Container\\.[+-]{1,2}=") {
              log("  ## check skipped as method ends with container - poor implementation - needs to be improved")
            } else if (!checkValidAssignment(formalInfo, actualInfo)) {
              log("*** error found *** " + tree)
              unit.error(actual.pos, "invalid parameter apply " + formalInfo + " <- " + actualInfo + " at " + formal + " <- " + actual)
            }
          }
        case defDef @ DefDef(mods, _, _, _, _, _) if mods.isOverride => {
          log("checking overriding DefDef " + defDef)
          // The override is compared only with the first symbol in allOverriddenSymbols.
          val superSymbol = defDef.symbol.allOverriddenSymbols.head
          val superM = readMultiplicityInfo(superSymbol)
          val thisM = readMultiplicityInfo(defDef)
          if (superM != thisM) {
            unit.error(defDef.pos, "overriding method is not allowed to change the multiplicity from %s to %s".format(superM, thisM))
          }
        }
        case tree @ Assign(lhs, rhs) => {
          log("  check assign : " + tree)
          val lhsInfo = readMultiplicityInfo(lhs)
          val rhsInfo = readMultiplicityInfo(rhs)
          if (!checkValidAssignment(lhsInfo, rhsInfo)) {
            log("*** error found *** " + tree)
            unit.error(lhs.pos, "invalid assign " + lhsInfo + " <- " + rhsInfo + " at " + lhs + " <- " + rhs)
          }

        }
        // Other trees raise nothing here, but foreach still visits their children.
        case _ => {
        }

      }
    }

    // tells whether a value of multiplicity rhs may be assigned to a target of multiplicity lhs
    private def checkValidAssignment(lhs: MultiplicityInfo, rhs: MultiplicityInfo) = {
      // The target's multiplicity decides what it accepts. For example, a OneInfo target rejects
      // an OptionInfo value. AnyInfo is accepted only by an AnyInfo target, and any other target
      // kind returns false.
      val result = lhs match {
        case OptionInfo => {
          rhs == OptionInfo || rhs == OneInfo || rhs == NoneInfo || rhs == BareInfo
        }
        case OneInfo => rhs == OneInfo || rhs == BareInfo
        case AnyInfo => rhs == OptionInfo || rhs == OneInfo || rhs == NoneInfo || rhs == AnyInfo || rhs == BareInfo
        case BareInfo => rhs == OptionInfo || rhs == OneInfo || rhs == BareInfo || rhs == NoneInfo
        case _ => false
      }
      log("  *check* " + lhs + " <- " + rhs + " = " + result)
      result
    }
  }
}
