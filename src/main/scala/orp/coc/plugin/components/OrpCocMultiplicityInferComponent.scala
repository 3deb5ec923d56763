/*
 * Adds a compiler phase that walks each compilation unit and attaches multiplicity information to
 * trees and symbols through Typer. newTransformer builds a transformer that rewrites a node's
 * children first and then runs inferMultiplicity on the result, so info already recorded on
 * children can be read. The info comes from multiplicity casts, ORP annotations, calls into the
 * orp.coc package object, or is copied from right-hand sides. Member access combines receiver and
 * field info through the table in inferForMemberAccess.
 */
package orp.coc.plugin.components

import scala.tools.nsc.Global
import scala.tools.nsc.plugins.PluginComponent
import scala.tools.nsc.transform.Transform

class OrpCocMultiplicityInferComponent(val global : Global,
                                       override val runsAfter:List[String],
                                       override val phaseName:String) extends PluginComponent with OrpCocComponentTrait with Transform {
  import global._

  override protected def newTransformer(unit: CompilationUnit): Transformer with OrpAstUtil =
    new Transformer() with OrpAstUtil {
      override def transform(tree: Tree): Tree = {
        // Children are handled before the node itself, so readMultiplicityInfo on a right-hand
        // side sees what was already recorded for it.
        inferMultiplicity(super.transform(tree))
      }

      private def inferMultiplicity(tree: Tree): Tree = {
        // Cases are tried in order and the first match wins; an annotated ValDef with a Select
        // right-hand side takes the annotation branch, not the copy branch.
        tree match {
          case sel@Select(_, name) if Inferer.isMultiplicityCast(name) =>
            Typer.addMultiplicityInTree(sel, Inferer.getCastInfo(name))
            sel

          case sel@Select(expr, fieldName) if Inferer.isAnnotatedWithOrpCocInSymbol(sel) =>
            // field access
            val multiplicityInfo = inferForMemberAccess(expr, sel)
            global.log("field access : " + sel)
            Typer.addMultiplicityInTree(tree, multiplicityInfo)
            tree

          // implicit search
          case app@Apply(TypeApply(sel@Select(receiver, _), _), args)
            // The receiver is matched by its printed form, so only calls written against the
            // orp.coc package object reach this case.
            if receiver.toString() == "orp.coc.`package`" =>
            global.log("inferring for implicit  : " + app)
            // zip pairs each argument with its parameter from the flattened parameter lists and
            // drops unpaired extras; each argument's info goes on its parameter and on the method
            // symbol.
            for ((actual, sym) <- args zip (sel.symbol.paramss.flatten)) {
              val actualMult = Typer.readMultiplicityInfo(actual)
              Typer.addMultiplicityInSymbol(sym,actualMult)
              Typer.addMultiplicityInSymbol(sel.symbol, actualMult)
            }
            global.log("multiInfo : " + Typer.readMultiplicityInfo(sel))
            app

          case valDef@ValDef(mods, valName, _, rhs) if Inferer.isAnnotatedWithOrpCocInSymbol(valDef) =>
            val info = Inferer.findOrpAnnotationInfo(valDef)
            global.log("annotated valDef : " + valDef + " <- " + info)
            Typer.addMultiplicityInTree(valDef, info)
            tree

          // An unannotated val copies its info from a Select right-hand side; vals with other
          // right-hand shapes fall through unchanged.
          case valDef@ValDef(mods, valName, _, rhs@Select(_, rhsName)) =>
            val rhsMultiplicity = Typer.readMultiplicityInfo(rhs)
            global.log("inferred valDef " + valName + " <- " + rhsMultiplicity)
            Typer.addMultiplicityInTree(valDef, rhsMultiplicity)
            tree

          case defDef@DefDef(mods, _, _, vparamss, tpt, rhs) =>
            // A method whose body is an annotated field is treated as that field's getter and
            // takes the field's annotation info.
            if (Inferer.isAnnotatedWithOrpCocInSymbol(rhs)) {
              global.log("getter for ORP annotated field : " + defDef)
              val info = Inferer.findOrpAnnotationInfo(rhs)
              Typer.addMultiplicityInTree(defDef, info)
              defDef
            } else if (rhs match { case Assign(lhs, _) => Inferer.isAnnotatedWithOrpCocInSymbol(lhs) case _ => false }) {
              rhs match {
                case Assign(lhs, _) =>
                  global.log("setter for ORP annotated field : " + defDef)
                  val info = Inferer.findOrpAnnotationInfo(lhs)
                  Typer.addMultiplicityInTree(defDef, info)
                  // Every setter parameter also gets the field's info.
                  vparamss.foreach(_.foreach(v => Typer.addMultiplicityInTree(v, info)))
                  tree
              }
            } else if (Inferer.isAnnotatedWithOrpCocInSymbol(defDef)) {
              global.log("normal annotated method <- " + defDef)
              val multi = Inferer.findOrpAnnotationInfo(defDef)
              Typer.addMultiplicityInTree(defDef, multi)
              tree
            }
            else if (rhs.hasSymbol) {
              val rhsInfo = Typer.readMultiplicityInfo(rhs)
              global.log("normal method <- " + rhsInfo)
              Typer.addMultiplicityInTree(defDef, rhsInfo)
              tree
            }
            else
              tree

          case _ =>
            tree
        }
      }

      // Receiver info is looked up first, then field info. An Any receiver always gives Any, and a
      // Bare receiver keeps the field's info. For example, an Option receiver with an Any field
      // gives Any, and a One receiver with a Bare field gives Option.
      private def inferForMemberAccess(receiver: Tree, field: Tree): MultiplicityInfo = {
        val receiverInfo = Inferer.findOrpAnnotationInfo(receiver)
        val fieldInfo = Inferer.findOrpAnnotationInfo(field)
        (receiverInfo,fieldInfo) match {
          case (OptionInfo,OptionInfo) => OptionInfo
          case (OptionInfo,OneInfo) => OptionInfo
          case (OptionInfo,AnyInfo) => AnyInfo
          case (OptionInfo,BareInfo) => BareInfo
          case (OneInfo,OptionInfo) => OptionInfo
          case (OneInfo,OneInfo) => OneInfo
          case (OneInfo,AnyInfo) => AnyInfo
          case (OneInfo,BareInfo) => OptionInfo
          case (AnyInfo,_) => AnyInfo
          case (BareInfo,OptionInfo) => OptionInfo
          case (BareInfo,OneInfo) => OneInfo
          case (BareInfo,AnyInfo) => AnyInfo
          case (BareInfo,BareInfo) => BareInfo
          // Any combination not in the table stops compilation.
          case _ =>
            global.abort("can not infer multiplicity for %s".format(field))
        }
      }
    }
}
